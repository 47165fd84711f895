// Stand-in for the host platform (kd.bos): calls to other clouds' services. The one service the
// module calls, the source list's suppliers of materials, answers from pm_sourcelist records
// (material, supplier, org; org 0 serves every org).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class DispatchServiceHelper {

    private static final ObjectMapper JSON = new ObjectMapper();

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String service = cloudId + "/" + appId + "/" + serviceName + "." + methodName;
        // Only the source-supplier service is answered, from pm_sourcelist records, and any other
        // service throws, whereas the platform dispatches the call to the named service.
        if (!"scmc/pm/SourceService.invokeSourceSupplier".equals(service)) {
            throw new UnsupportedOperationException("no service " + service);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            Map<?, ?> request = JSON.readValue(String.valueOf(params[0]), Map.class);
            Object materialIds = request.get("materialIds");
            List<Map<String, Long>> data = new ArrayList<>();
            if (materialIds instanceof Collection && !((Collection<?>) materialIds).isEmpty()) {
                QFilter filter = new QFilter("material", "in", materialIds);
                filter.and(new QFilter("org", "=", request.get("purchaseOrgId")).or("org", "=", 0L));
                for (DynamicObject row : QueryServiceHelper.query("pm_sourcelist", "material,supplier", filter.toArray())) {
                    Map<String, Long> pair = new LinkedHashMap<>();
                    pair.put("materialId", row.getLong("material"));
                    pair.put("supplierId", row.getLong("supplier"));
                    data.add(pair);
                }
            }
            reply.put("success", true);
            reply.put("data", data);
        } catch (JsonProcessingException | RuntimeException e) {
            reply.put("success", false);
            reply.put("message", e.getMessage());
        }
        try {
            return JSON.writeValueAsString(reply);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
