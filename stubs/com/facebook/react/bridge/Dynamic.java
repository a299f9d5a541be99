// Stand-in for the React Native host (not runnable on a JVM): a JS value of a type not known in
// advance.
package com.facebook.react.bridge;

public interface Dynamic {

}
