/*
 * Response type whose data part, through BaseDataModel, is an StsData.
 */
package im.maka.smc.utils.oss.sts;

import im.maka.smc.utils.http.model.BaseDataModel;

public class StsResultModel extends BaseDataModel<StsData> {

}
