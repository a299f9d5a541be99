package im.maka.smc.utils;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * An event bus on LiveData: one MutableLiveData per key, observed with a lifecycle owner.
 * A new observer is not handed the value posted before it subscribed; it only gets the
 * values posted afterwards (the latest one, if it was inactive meanwhile).
 */
public final class LiveDataBus {

    private final Map<String, BusLiveData<Object>> mBus = new HashMap<>();

    private static final class SingletonHolder {
        private static final LiveDataBus INSTANCE = new LiveDataBus();
    }

    public static LiveDataBus get() {
        return SingletonHolder.INSTANCE;
    }

    private LiveDataBus() {
    }

    /**
     * Raw, so that callers observe or post any type under a key (Observer&lt;Message&gt; and so on).
     */
    @SuppressWarnings("rawtypes")
    public synchronized MutableLiveData with(String key) {
        BusLiveData<Object> liveData = mBus.get(key);
        if (liveData == null) {
            liveData = new BusLiveData<>();
            mBus.put(key, liveData);
        }
        return liveData;
    }

    @SuppressWarnings("unchecked")
    public <T> MutableLiveData<T> with(Class<T> type) {
        return with(type.getName());
    }

    private static final class BusLiveData<T> extends MutableLiveData<T> {
        /**
         * Counts setValue calls (postValue ends in setValue on the main thread).
         */
        private int mVersion;

        @Override
        public void setValue(T value) {
            mVersion++;
            super.setValue(value);
        }

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<T> observer) {
            super.observe(owner, new SkipOldObserver<>(this, observer));
        }
    }

    private static final class SkipOldObserver<T> implements Observer<T> {
        private final BusLiveData<T> mLiveData;
        private final Observer<T> mObserver;
        private final int mStartVersion;

        SkipOldObserver(BusLiveData<T> liveData, Observer<T> observer) {
            mLiveData = liveData;
            mObserver = observer;
            mStartVersion = liveData.mVersion;
        }

        @Override
        public void onChanged(@Nullable T value) {
            if (mLiveData.mVersion > mStartVersion) {
                mObserver.onChanged(value);
            }
        }
    }
}
