// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.mq;

import java.util.Map;

import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * A message and its parameters. The stand-in has no message queue: sending hands the message
 * straight to its consumer, inside the caller's transaction.
 */
public final class TmcMQParam {
    private final TmcMQTypeEnum type;
    private final Map<String, Object> params;

    private TmcMQParam(TmcMQTypeEnum type, Map<String, Object> params) {
        this.type = type;
        this.params = params;
    }

    public static TmcMQParam build(TmcMQTypeEnum type, Map<String, Object> params) {
        return new TmcMQParam(type, params);
    }

    /**
     * Consumes the message now. AUTO_ASYNC_DEL_RECPAY deletes the bills of "ifmentityname" with
     * ids "transbillids" and of "casentityname" with ids "recpayids".
     */
    public void sendMessageInDbTranscation(String region) {
        if (type == TmcMQTypeEnum.AUTO_ASYNC_DEL_RECPAY) {
            delete((String) params.get("ifmentityname"), (Object[]) params.get("transbillids"));
            delete((String) params.get("casentityname"), (Object[]) params.get("recpayids"));
        }
    }

    private static void delete(String entity, Object[] ids) {
        if (entity != null && ids != null && ids.length > 0) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(entity), ids);
        }
    }
}
