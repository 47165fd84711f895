/*
 * Provides permission checks for the sourcing module. It wraps
 * PermissionServiceHelper.checkPermission and looks up a permission item id by its number.
 * hasPermission picks the permission item that applies to a project. If an
 * ISrcValidPermissionService extension plugin is registered, it takes the plugin's result.
 * Otherwise it checks bill permission through SrcProjectMemberUtil and then tests two fixed items
 * in order with checkPermission.
 */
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

    /**
     * Passes the app id straight to the service's user/app/entity/item overload.
     */
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, appId, entityNum, permItemId);
    }
    
    
    /**
     * Returns an empty string when no item has this number; if several match, the last row read
     * wins.
     */
    public static String getPermItemId(String permItemNum){
    	String permItemId = "";
    	String permItemEntity = "perm_permitem";
    	DynamicObjectCollection dynObjColl = QueryServiceHelper.query(permItemEntity, "id", new QFilter[]{new QFilter("number", "=", permItemNum)});
    	for(DynamicObject dynObj : dynObjColl){
    		permItemId = dynObj.getString("id");
    	}
    	return permItemId;
    }
    
    /**
     * Returns null when no plugin is registered and bill permission or both item checks fail.
     */
    public static String hasPermission(String entityKey,DynamicObject projectObj)
    {
    	String permItemId = null;
    	
    	// A registered plugin replaces the built-in checks entirely, and its result data is
    	// returned as is.
    	IExtPluginHandler permissionHandler = (IExtPluginHandler)ExtPluginFactory.getInstance().getExtPluginInstance("ISrcValidPermissionService");
        if (null!=permissionHandler){
        	
            ExtPluginContext context = new ExtPluginContext();
            context.setProjectObj(projectObj);
            context.setEntryEntityId(entityKey);
            
            Result<String> result = permissionHandler.processToReuslt(context);
            permItemId = result.getData();
        }else{
            Object primaryKey = projectObj.getPkValue();
            //判断单据权限
            if(SrcProjectMemberUtil.hasBillPermission(entityKey,primaryKey)){
                //按顺序依次判断权限项，返回第一个具备的权限项
                if(checkPermission(entityKey,projectObj,"4715a0df000000ac")) {
                	permItemId = "4715a0df000000ac";
                }else if(checkPermission(entityKey,projectObj,"47150e89000000ac")){
                	permItemId = "47150e89000000ac";
                }
            }
        }
        return permItemId;
    }
    
    public static boolean checkPermission(String entityKey,DynamicObject projectObj,String permItemId){
    	DynamicObject orgObj = projectObj.getDynamicObject("org");
    	// A project with no org is checked against org id 0; any result above zero counts as
    	// granted.
    	int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), null==orgObj ? 0L:orgObj.getLong("id"), "0DUM2+6E41IA", entityKey,permItemId);
        return permission > 0;
    }
    
    
}
