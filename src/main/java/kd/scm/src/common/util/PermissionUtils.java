package kd.scm.src.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.pds.common.entity.Result;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

public class PermissionUtils {

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        Boolean hasSpecificPerm = PermissionServiceHelper.checkPermission(Long.valueOf(userId), appId, entityNum, permItemId);
        return hasSpecificPerm;
    }
    
    
    /**
     * If several items share the number, the last row returned wins; if none match, an empty
     * string is returned.
     */
    public static String getPermItemId(String PermItemNum){
    	String permItemId = "";
    	String permItemEntity = "perm_permitem";
    	DynamicObjectCollection dynObjColl = QueryServiceHelper.query(permItemEntity, "id", new QFilter[]{new QFilter("number", "=", PermItemNum)});
    	for(DynamicObject dynObj : dynObjColl){
    		permItemId = dynObj.getString("id");
    	}
    	return permItemId;
    }
    
    /**
     * Returns the first permission item the user holds, checked in a fixed order, or null when
     * none apply or bill permission is denied.
     */
    public static String hasPermission(String entityKey,DynamicObject projectObj)
    {
    	String hasPermission = null;
    	
    	// A registered extension plugin takes over the whole decision, and its result data is
    	// returned unchanged.
    	IExtPluginHandler permissionHandler = (IExtPluginHandler)ExtPluginFactory.getInstance().getExtPluginInstance("ISrcValidPermissionService");
        if (null!=permissionHandler){
        	
            ExtPluginContext context = new ExtPluginContext();
            context.setProjectObj(projectObj);
            context.setEntryEntityId(entityKey);
            
            Result<String> result = permissionHandler.processToReuslt(context);
            hasPermission = result.getData();
        }else{
            Object primaryKey = projectObj.getPkValue();
            //判断单据权限
            if(SrcProjectMemberUtil.hasBillPermission(entityKey,primaryKey)){
                //按顺序依次判断权限项，返回第一个具备的权限项
                if(checkPermission(entityKey,projectObj,"4715a0df000000ac")) {
                	hasPermission = "4715a0df000000ac";
                }else if(checkPermission(entityKey,projectObj,"47150e89000000ac")){
                	hasPermission = "47150e89000000ac";
                }
            }
        }
        return hasPermission;
    }
    
    public static boolean checkPermission(String entityKey,DynamicObject projectObj,String permItemId){
    	boolean hasPermission = false;
    	DynamicObject orgObj = projectObj.getDynamicObject("org");
    	// A project with no org is checked against org id 0, and any positive result counts as
    	// granted.
    	int permission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), Long.valueOf(null==orgObj ? 0L:orgObj.getLong("id")), "0DUM2+6E41IA", entityKey,permItemId);
        if(permission > 0) {
        	hasPermission = true;
        }
        return hasPermission;
    }
    
    
}
