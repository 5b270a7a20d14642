/*
 * Subclasses the JPush SDK's common service without adding any behavior.
 */
package cloud.dorlavo.apperp;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
