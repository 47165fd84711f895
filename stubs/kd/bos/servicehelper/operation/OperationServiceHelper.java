// Stand-in for the host platform (kd.bos): runs a bill operation ("save", "delete") on the store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operationKey)) {
            Object[] pks = Arrays.stream(objs).map(DynamicObject::getPkValue).toArray();
            return executeOperate(operationKey, entity, pks, option);
        }
        for (DynamicObject obj : objs) {
            MemoryStore.save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        // Only delete is run here, along with save in the other overload, and any other key
        // returns a failed result, whereas the platform runs the named operation.
        if (!"delete".equals(operationKey)) {
            result.setSuccess(false);
            result.setMessage("operation " + operationKey + " is not known");
            return result;
        }
        for (Object pk : pks) {
            // A bill's delete also removes the component records its tplentry lists (parentid = the bill).
            DynamicObject bill = MemoryStore.load(entity, pk);
            for (DynamicObject row : bill == null ? Collections.<DynamicObject>emptyList() : bill.getDynamicObjectCollection("tplentry")) {
                DeleteServiceHelper.delete(row.getString("tmp_bizobject"), new QFilter("parentid", "=",
                    String.valueOf(bill.getPkValue())).and("pentitykey", "=", entity).toArray());
            }
            if (MemoryStore.delete(entity, Arrays.asList(pk)) > 0) {
                result.getSuccessPkIds().add(pk);
            }
        }
        result.setSuccess(result.getSuccessPkIds().size() == pks.length);
        if (!result.isSuccess()) {
            result.setMessage("some records of " + entity + " do not exist");
        }
        return result;
    }
}
