/*
 * Walks and updates a sourcing bill's flow configuration, which the bill holds as main-flow rows
 * ("entrymainflow"), each with sub-flow rows ("entrysubflow"), and keeps each node's extension
 * entity in step with it. Lookups find the bill's own node by comparing the bill's entity name
 * with a row's bizobject or subbizobject. They do this either with nested loops over main and sub
 * rows or over the flat list from PdsFlowConfigUtils.getPlainNode. Status updates write bizstatus
 * to the extension entity and save it, while flowbizstatus and subflowbizstatus are only set in
 * memory on the passed flow rows. Sub rows use the same field names with a "sub" prefix, chosen by
 * testing for SubEntryType. The last helpers sort bills by which nodes their flow contains and
 * build a list filter.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.src.common.enums.SrcBizStatusEnum;

public class SrcBidCompTplUtil {

	/**
	 * @descrpiton: 处理扩展实体
	 * @param obj: 对象
	 * @param node: 对象节点
	 * @param rowIndex: 行索引
	 * @return: kd.bos.dataentity.entity.DynamicObject 扩展实体对象
	 */
	public static DynamicObject createOrUpdateExtObjEntry(DynamicObject obj, DynamicObject node, int rowIndex) {
		// Sub-flow rows store the same fields under a "sub" prefix, so "extobject" is read as
		// "subextobject" and "comptemplate" as "subcomptemplate".
		String prefix = "";
		if (node.getDataEntityType() instanceof SubEntryType) {
			prefix = "sub";
		}
		String extObj = node.getString(prefix + "extobject");
		// A node with no extension entity name has nothing to create or update, so nothing is
		// loaded or saved and the caller gets null.
		if (null == extObj || extObj.trim().length() == 0) { // 没有获取到实体，则直接返回
			return null;
		}
		Map<String, String> specialHandleExtObjMap = getSpecialHandleExtObjs();
		// Names found in the special map are kept per source rather than per bill, so they go
		// through handleSpecialExtObjs, and the caller again gets null.
		if (null != specialHandleExtObjMap.get(extObj)) { // 特殊处理的扩展实体
			handleSpecialExtObjs(obj, node);
			return null;
		}
		// The extension entity shares the bill's primary key, so it is loaded with obj's pk under
		// the entity name taken from the node.
		DynamicObject extObjDy = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), extObj);
		DynamicObjectCollection entryCols = extObjDy.getDynamicObjectCollection("entryentity");
		DynamicObject entry = null;
		// Only the first row of entryentity carries the status; it is created when the collection
		// is empty.
		if (entryCols.size() == 0) {
			entry = entryCols.addNew();
		} else {
			entry = entryCols.get(0);
		}
		String bizStatus = entry.getString("bizstatus");
		// Row 0 is moved to processing unless it is already handled. Any other row is set to
		// not-started only when it is neither processing nor handled, so running this again never
		// moves a node's progress back.
		if (rowIndex == 0) {
			if (!SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus)) {
				entry.set("bizstatus", SrcBizStatusEnum.PROCESSING.getVal());
			}
		} else {
			if (!SrcBizStatusEnum.PROCESSING.getVal().equals(bizStatus)
					&& !SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus)) {
				entry.set("bizstatus", SrcBizStatusEnum.NOTSTART.getVal());
			}
		}
		String billStatus = entry.getString("billstatus");
		// A submitted or audited billstatus is kept; any other value is overwritten with the
		// NOTSTART value of SrcBizStatusEnum.
		if (!(BillStatusEnum.SUBMIT.getVal().equals(billStatus) || BillStatusEnum.AUDIT.getVal().equals(billStatus))) {
			entry.set("billstatus", SrcBizStatusEnum.NOTSTART.getVal());
		}
		DynamicObject template = node.getDynamicObject(prefix + "comptemplate");
		if (null != template) {
			entry.set("template", template.getPkValue());
		}
		// Each call saves its own extension entity at once, one record per save.
		SaveServiceHelper.save(new DynamicObject[]{extObjDy});
		return extObjDy;
	}

	/**
	 * @descrpiton: 根据节点获取当前节点
	 * @param node: 对象节点
	 * @param ignoreSubNode: 是否忽略子节点
	 * @return: kd.bos.dataentity.entity.DynamicObject 当前节点
	 */
	public static DynamicObject getCurrNode(DynamicObject node, boolean ignoreSubNode) {
		// The bill's entity name is the node name looked up in its own flow rows.
		String nodeName = node.getDataEntityType().getName();
		return getCurrNode(node, nodeName, ignoreSubNode);
	}

	/**
	 * @descrpiton: 根据节点获取当前节点
	 * @param node: 对象节点                                 
	 * @param nodeName: 节点名称                                
	 * @param ignoreSubNode: 是否忽略子节点
	 * @return: kd.bos.dataentity.entity.DynamicObject 当前节点
	 */
	public static DynamicObject getCurrNode(DynamicObject node, String nodeName, boolean ignoreSubNode) {
		// Returns the first match in row order, and a main row is tested before its sub rows. With
		// main rows A (subs A1, A2) and B, looking up "A2" returns the A2 sub row, or row A when
		// ignoreSubNode is true. Returns null when no row matches.
		String bizObject;
		DynamicObjectCollection entryNodeCols = node.getDynamicObjectCollection("entrymainflow");
		int entryNodeSize = entryNodeCols.size();
		for (int i = 0; i < entryNodeSize; i++) {
			DynamicObject entryNodeCol = entryNodeCols.get(i);
			bizObject = entryNodeCol.getString("bizobject");
			if (bizObject.equals(nodeName)) {
				return entryNodeCol;
			}
			DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");
			int subEntrySize = subEntryCols.size();
			for (int j = 0; j < subEntrySize; j++) {
				DynamicObject subEntryCol = subEntryCols.get(j);
				String subBizObject = subEntryCol.getString("subbizobject");
				if (subBizObject.equals(nodeName)) {
					if (ignoreSubNode) {
						return entryNodeCol;
					}
					return subEntryCol;
				}
			}
		}
		return null;
	}

	/**
	 * @descrpiton: 根据节点获取下一节点（不校验子节点）
	 * @param node: 对象节点
	 * @return: kd.bos.dataentity.entity.DynamicObject 下一节点
	 */
	public static DynamicObject getNextNode(DynamicObject node) {
		// Returns the main row after the one that matches, whether the match is that main row or
		// one of its sub rows; sub rows are never returned. With rows A, B, C and the name found
		// in a sub of B, the result is C. A match on the last main row gives null because of the i
		// < size - 1 guards.
		String bizObject;
		String nodeName = node.getDataEntityType().getName();
		DynamicObjectCollection entryNodeCols = node.getDynamicObjectCollection("entrymainflow");
		int entryNodeSize = entryNodeCols.size();
		for (int i = 0; i < entryNodeSize; i++) {
			DynamicObject entryNodeCol = entryNodeCols.get(i);
			bizObject = entryNodeCol.getString("bizobject");
			if (i < entryNodeSize - 1) {
				if (bizObject.equals(nodeName)) {
					return entryNodeCols.get(i + 1);
				}
			}
			DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");
			int subEntrySize = subEntryCols.size();
			for (int j = 0; j < subEntrySize; j++) {
				DynamicObject subEntryCol = subEntryCols.get(j);
				String subBizObject = subEntryCol.getString("subbizobject");
				if (subBizObject.equals(nodeName)) {
					if (i < entryNodeSize - 1) {
						return entryNodeCols.get(i + 1);
					}
				}
			}
		}
		return null;
	}

	/**
	 * @descrpiton: 根据节点获取流程配置下一节点（校验子节点）
	 * @param node: 对象节点
	 * @return: kd.bos.dataentity.entity.DynamicObject 下一节点
	 */
	public static DynamicObject getCurrNextNode(DynamicObject node) {
		// Works over the flat node list. After the entry that matches, it returns the first later
		// entry that is either a main row or a sub row with subisaudit set, so sub rows that need
		// no audit are skipped. With the list [A, A1 (no audit), A2 (audit), B] and name A, the
		// result is A2.
		String bizObject;
		List<DynamicObject> plainNodeList = PdsFlowConfigUtils.getPlainNode(node);
		String nodeName = node.getDataEntityType().getName();
		int nodeSize = plainNodeList.size();
		for (int i = 0; i < nodeSize; i++) {
			DynamicObject nodeCol = plainNodeList.get(i);
			if (nodeCol.getDataEntityType() instanceof kd.bos.entity.SubEntryType) {
				bizObject = nodeCol.getString("subbizobject");
			} else {
				bizObject = nodeCol.getString("bizobject");
			}
			// A match at the last index has no later entry, so it is never treated as a match and
			// the method ends with null.
			if (i < nodeSize - 1) {
				if (bizObject.equals(nodeName)) {
					for (int j = i + 1; j < nodeSize; j++) {
						DynamicObject nextNode = plainNodeList.get(j);
						if (!(nextNode.getDataEntityType() instanceof kd.bos.entity.SubEntryType)) {
							return nextNode;
						}
						if (nextNode.getBoolean("subisaudit")) {
							return nextNode;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * @descrpiton: 根据节点获取流程配置下一节点编码
	 * @param node: 对象节点
	 * @return: java.lang.String 编码
	 */
	public static String getCurrNextNodeNo(DynamicObject node) {
		// The type name of the returned row decides the code field: main rows read biznode.number
		// and sub rows read subbiznode.number. Any other type, or no next node, gives null.
		DynamicObject nextNode = getCurrNextNode(node);
		if (null == nextNode) {
			return null;
		}
		if ("entrymainflow".equals(nextNode.getDataEntityType().getName())) { // 获取主节点编码
			return nextNode.getString("biznode.number");
		} else if ("entrysubflow".equals(nextNode.getDataEntityType().getName())) { // 获取子节点编码
			return nextNode.getString("subbiznode.number");
		} else {
			return null;
		}
	}

	/**
	 * @descrpiton: 根据节点获取下一节点
	 * @param node: 对象节点
	 * @param ignoreSubNode: 是否忽略子节点
	 * @return: kd.bos.dataentity.entity.DynamicObject
	 */
	public static DynamicObject getNextNode(DynamicObject node, boolean ignoreSubNode) {
		// Without ignoreSubNode, a main-row match returns the next main row. A sub-row match
		// returns the first later sibling sub row with subisaudit, or the next main row when no
		// such sibling exists.
		if (ignoreSubNode) {
			return getNextNode(node);
		}
		DynamicObject nextNode = null;
		String bizObject;
		String nodeName = node.getDataEntityType().getName();
		DynamicObjectCollection entryNodeCols = node.getDynamicObjectCollection("entrymainflow");
		int entryNodeSize = entryNodeCols.size();
		for (int i = 0; i < entryNodeSize; i++) {
			DynamicObject entryNodeCol = entryNodeCols.get(i);
			bizObject = entryNodeCol.getString("bizobject");
			if (i < entryNodeSize - 1) {
				if (bizObject.equals(nodeName)) {
					return entryNodeCols.get(i + 1);
				}
			}
			// Reset for each main row so that a sub-row match under one main row does not carry
			// over to the next.
			boolean currNodeIsSubNode = false;
			DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");
			int subEntrySize = subEntryCols.size();
			for (int j = 0; j < subEntrySize; j++) {
				DynamicObject subEntryCol = subEntryCols.get(j);
				String subBizObject = subEntryCol.getString("subbizobject");
				if (subBizObject.equals(nodeName)) {
					currNodeIsSubNode = true;
				}
				// Once the match is seen the flag stays true, so each later j looks at sub row j +
				// 1. With subs A1, A2 (no audit), A3 (audit) and name A1, the result is A3.
				if (currNodeIsSubNode) {
					DynamicObject nextSubNode = null;
					if (j < subEntrySize - 1) {
						nextSubNode = subEntryCols.get(j + 1);
						boolean isAudit = nextSubNode.getBoolean("subisaudit");
						if (isAudit) {
							nextNode = nextSubNode;
							break;
						}
					}
				}
			}
			if (currNodeIsSubNode && nextNode == null && 
					i < entryNodeSize - 1) {
				return entryNodeCols.get(i + 1);
			}
		}
		// Null when nothing matches, or when the match is a sub row under the last main row and no
		// later sibling needs audit.
		return nextNode;
	}

	/**
	 * @descrpiton: 根据流程节点获取所有子节点
	 * @param node: 对象节点
	 * @return: java.util.List<kd.bos.dataentity.entity.DynamicObject>  节点列表
	 */
	private static List<DynamicObject> getAllChildrenNodes(DynamicObject node) {
		// Collects the main rows after the matching one, not including it. For rows A, B, C and a
		// match on A, the list is [B, C]. The list is empty when nothing matches. Sub rows are not
		// added here; callers walk them from each main row.
		List<DynamicObject> childrenNodeList = new ArrayList();
		String bizObject;
		String nodeName = node.getDataEntityType().getName();
		DynamicObjectCollection entryNodeCols = node.getDynamicObjectCollection("entrymainflow");
		int entryNodeSize = entryNodeCols.size();
		int curNodeIndex = -1;
		for (int i = 0; i < entryNodeSize; i++) {
			DynamicObject entryNodeCol = entryNodeCols.get(i);
			bizObject = entryNodeCol.getString("bizobject");
			if (bizObject.equals(nodeName)) {
				curNodeIndex = i;
			}
			if (curNodeIndex >= 0 && 
					i > curNodeIndex) {
				childrenNodeList.add(entryNodeCol);
			}
		}
		return childrenNodeList;
	}
	
	/**
	 * @descrpiton: 根据节点获取父节点
	 * @param node: 对象节点
	 * @param ignoreSubNode: 是否忽略子节点
	 * @return: kd.bos.dataentity.entity.DynamicObject 父节点
	 */
	public static DynamicObject getParentNode(DynamicObject node, boolean ignoreSubNode) {
		// Walks the flat list from the end backwards. After passing the matching entry, it returns
		// the nearest earlier entry whose isflowchart (or subisflowchart for sub rows) is true.
		// For [A, A1, B] and name B, A1 is tested before A. Returns null when no earlier entry is
		// a flow-chart node.
		String bizObject;
		List<DynamicObject> plainNodeList = PdsFlowConfigUtils.getPlainNode(node);
		String nodeName = node.getDataEntityType().getName();
		bizObject = null;
		boolean isFindNode = false;
		boolean isFlowChart = false;
		for (int i = plainNodeList.size() - 1; i >= 0; i--) {
			boolean isSubNode = false;
			DynamicObject plainNode = plainNodeList.get(i);
			if (plainNode.getDynamicObjectType() instanceof kd.bos.entity.SubEntryType) {
				bizObject = plainNode.getString("subbizobject");
				isSubNode = true;
			} else {
				bizObject = plainNode.getString("bizobject");
			}
			if (bizObject.equals(nodeName)) {
				isFindNode = true;
			} else {
				if (isFindNode) {
					if (isSubNode) {
						isFlowChart = plainNode.getBoolean("subisflowchart");
					} else {
						isFlowChart = plainNode.getBoolean("isflowchart");
					}
					if (isFlowChart) {
						return plainNode;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * @descrpiton: 更新下一个节点
	 * @param node: 对象节点
	 * @param bizStatus: 状态
	 * @return: void
	 */
	public static void updateNextNode(DynamicObject node, String bizStatus) {
		// Moves on only when the current main row and all of its audited sub rows are handled. A
		// bill whose node is not found still moves on, because isUpdateNextNode returns true for
		// null.
		DynamicObject currNode = getCurrNode(node, true);
		if (!isUpdateNextNode(currNode)) {
			return;
		}
		DynamicObject nextNode = getNextNode(node, true);
		if (null == nextNode) {
			return;
		}
		// updateNodeStatus saves only the extension entity. The flow-row status it sets stays on
		// the in-memory bill, so the caller must save the bill.
		updateNodeStatus(node, nextNode, bizStatus);
		// getNextNode with ignoreSubNode returns a main row, so every sub row under it gets the
		// same status, whatever its audit flag.
		if (!(nextNode.getDataEntityType() instanceof kd.bos.entity.SubEntryType)) {
			DynamicObjectCollection subEntryCols = nextNode.getDynamicObjectCollection("entrysubflow");
			int subEntrySize = subEntryCols.size();
			for (int j = 0; j < subEntrySize; j++) {
				DynamicObject subEntryCol = subEntryCols.get(j);
				updateNodeStatus(node, subEntryCol, bizStatus);
			}
		}
	}
	
	/**
	 * @descrpiton: 更新所有子节点
	 * @param node: 对象节点
	 * @param bizStatus: 状态
	 * @return: void
	 */
	public static void updateAllChildrenNodes(DynamicObject node, String bizStatus) {
		// Every main row after the current one, and each sub row under it, gets the status,
		// whether or not it needs audit.
		List<DynamicObject> childrenNodeList = getAllChildrenNodes(node);
		if (childrenNodeList.size() == 0) {
			return;
		}
		for (DynamicObject childrenNode : childrenNodeList) {
			updateNodeStatus(node, childrenNode, bizStatus);
			DynamicObjectCollection subEntryCols = childrenNode.getDynamicObjectCollection("entrysubflow");
			int subEntrySize = subEntryCols.size();
			for (int j = 0; j < subEntrySize; j++) {
				DynamicObject subEntryCol = subEntryCols.get(j);
				updateNodeStatus(node, subEntryCol, bizStatus);
			}
		}
	}
	
	/**
	 * @descrpiton: 更新节点状态
	 * @param parentNode: 对象节点
	 * @param node: 对象节点
	 * @param bizStatus: 状态
	 * @return: void
	 */
	public static void updateNodeStatus(DynamicObject parentNode, DynamicObject node, String bizStatus) {
		// A handled extension entity is never overwritten: finding a handled status returns before
		// the flow row is touched or anything is saved.
		String bizStatusVal;
		Map<String, String> specialHandleExtObjMap = getSpecialHandleExtObjs();
		DynamicObject extObjDy = getExtObj(parentNode, node, 
				specialHandleExtObjMap);
		if (null == extObjDy) {
			return;
		}
		bizStatusVal = "";
		// The branch is chosen from the name of the loaded entity. Special entities hold bizstatus
		// on their header; the others hold it on the rows of entryentity.
		String entityKey = extObjDy.getDataEntityType().getName();
		if (null != specialHandleExtObjMap.get(entityKey)) { // 特殊处理的扩展实体
			bizStatusVal = extObjDy.getString("bizstatus");
			if (SrcBizStatusEnum.HANDLED.getVal().equals(bizStatusVal)) {
				return;
			}
			extObjDy.set("bizstatus", bizStatus);
		} else {
			DynamicObjectCollection entryCols = extObjDy.getDynamicObjectCollection("entryentity");
			for (DynamicObject entryCol : entryCols) {
				bizStatusVal = entryCol.getString("bizstatus");
				// Returning here also skips the save, so rows earlier in this loop that already
				// changed stay unsaved in memory.
				if (SrcBizStatusEnum.HANDLED.getVal().equals(bizStatusVal)) {
					return;
				}
				entryCol.set("bizstatus", bizStatus);
				// Each updated row is stamped with the current user and the server time from
				// TimeServiceHelper.
				entryCol.set("creator", RequestContext.get().getCurrUserId());
				entryCol.set("createtime", TimeServiceHelper.now());
			}
		}
		// The flow row mirrors the new status in memory, under "subflowbizstatus" for sub rows and
		// "flowbizstatus" for main rows.
		if (node.getDataEntityType() instanceof kd.bos.entity.SubEntryType) {
			node.set("subflowbizstatus", bizStatus);
		} else {
			node.set("flowbizstatus", bizStatus);
		}
		SaveServiceHelper.save(new DynamicObject[]{extObjDy});
	}
	
	/**
	 * @descrpiton: 获取扩展实体
	 * @param parentNode: 对象节点
	 * @param node: 对象节点
	 * @param specialHandleExtObjMap: 特殊处理扩展实体
	 * @return: kd.bos.dataentity.entity.DynamicObject 扩展实体
	 */
	private static DynamicObject getExtObj(DynamicObject parentNode, DynamicObject node, 
			Map<String, String> specialHandleExtObjMap) {
		// Special entities are found through the parent's source; the others are loaded by the
		// parent's primary key, as createOrUpdateExtObjEntry does.
		String prefix = "";
		if (node.getDataEntityType() instanceof SubEntryType) {
			prefix = "sub";
		}
		String extObj = node.getString(prefix + "extobject");
		if (null == extObj || extObj.trim().length() == 0) {
			return null;
		}
		DynamicObject extObjDy = null;
		if (null != specialHandleExtObjMap.get(extObj)) { // 特殊处理的扩展实体
			extObjDy = getSpecialExtObj(parentNode, node);
		} else {
			extObjDy = BusinessDataServiceHelper.loadSingle(parentNode.getPkValue(), 
					extObj);
		}
		return extObjDy;
	}
	
	/**
	 * @descrpiton: 获取特殊处理的扩展实体
	 * @param parentNode: 对象节点
	 * @param node: 对象节点
	 * @return: kd.bos.dataentity.entity.DynamicObject 特殊处理的扩展实体
	 */
	public static DynamicObject getSpecialExtObj(DynamicObject parentNode, DynamicObject node) {
		// A parent with no source, or a node with no extension entity name, yields null before any
		// query.
		DynamicObject source = parentNode.getDynamicObject("source");
		if (null == source) {
			return null;
		}
		String prefix = "";
		if (node.getDataEntityType() instanceof SubEntryType) {
			prefix = "sub";
		}
		String extObj = node.getString(prefix + "extobject");
		if (null == extObj || extObj.trim().length() == 0) {
			return null;
		}
		// Loads the single record whose source equals the parent's source, selecting the fields
		// that DynamicObjectUtil lists for that entity.
		QFilter filter = new QFilter("source", "=", source.getPkValue());
		String selectFields = DynamicObjectUtil.getSelectfields(extObj, false);
		// Any failure in the load is swallowed and the method returns null, like the no-source
		// case.
		try {
			return BusinessDataServiceHelper.loadSingle(extObj, 
					selectFields, new QFilter[] {filter});
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * @descrpiton: 获取特殊处理的扩展实体MAP
	 * @return: java.util.Map<java.lang.String,java.lang.String> Map
	 */
	public static Map<String, String> getSpecialHandleExtObjs() {
		// Builds a new map on every call and puts no entries in it here; callers test it with
		// get(name) != null against extension entity names.
		return new HashMap(4);
	}
	
	/**
	 * @descrpiton: 创建特殊的扩展实体
	 * @param obj: 对象
	 * @param node: 对象节点
	 * @return: void
	 */
	public static void handleSpecialExtObjs(DynamicObject obj, DynamicObject node) {
		// Creates at most one record per source: if QueryServiceHelper finds one, nothing is
		// created, and a failing exists query also returns without creating.
		DynamicObject source = obj.getDynamicObject("source");
		if (null == source) {
			return;
		}
		String prefix = "";
		if (node.getDataEntityType() instanceof SubEntryType) {
			prefix = "sub";
		}
		String extObj = node.getString(prefix + "extobject");
		if (null == extObj || extObj.trim().length() == 0) {
			return;
		}
		QFilter filter = new QFilter("source", "=", source.getPkValue());
		try {
			if (QueryServiceHelper.exists(extObj, new QFilter[] {filter})) { // 已经存在，则直接返回
				return;
			}
		} catch (Exception e) {
			return;
		}
		// The new record starts in the SAVE bill status and the NOTSTART business status. It gets
		// the node's template when one is set, and its begindate is the JVM clock time.
		DynamicObject bizObj = BusinessDataServiceHelper.newDynamicObject(extObj);
		bizObj.set("source", source.getPkValue());
		bizObj.set("billstatus", BillStatusEnum.SAVE.getVal());
		bizObj.set("bizstatus", SrcBizStatusEnum.NOTSTART.getVal());
		DynamicObject template = node.getDynamicObject(prefix + "comptemplate");
		if (null != template) {
			bizObj.set("template", template.getPkValue());
		}
		bizObj.set("begindate", new Date());
		SaveServiceHelper.save(new DynamicObject[] {bizObj});
	}
	
	/**
	 * @descrpiton: 更新当前节点
	 * @param node: 对象节点
	 * @return: void
	 */
	public static void updateCurrentNode(DynamicObject node) {
		// Sets currentnode and currentnodename on the bill from the first node found in
		// processing. When none is processing, both fields are taken from a fixed pds_biznode
		// record read through the cache.
		DynamicObject processingNode = getProcessingNode(node);
		if (null == processingNode) {
			// 没有处理中的节点时使用默认业务节点
			DynamicObject bizNode = BusinessDataServiceHelper.loadSingleFromCache(
					Long.valueOf(1291998834741779456L),
					"pds_biznode", "id,name");
			node.set("currentnode", Long.valueOf(1291998834741779456L));
			node.set("currentnodename", bizNode.get("name"));
			return;
		}
		Object nodeNameObj = null;
		DynamicObject bizNodeObj = null;
		if (processingNode.getDataEntityType() instanceof SubEntryType) {
			bizNodeObj = processingNode.getDynamicObject("subbiznode");
			nodeNameObj = processingNode.get("subnodename");
		} else {
			bizNodeObj = processingNode.getDynamicObject("biznode");
			nodeNameObj = processingNode.get("nodename");
		}
		// A processing row with no business node leaves both bill fields unchanged.
		if (null == bizNodeObj) {
			return;
		}
		node.set("currentnode", bizNodeObj.getPkValue());
		// The row's own nodename (or subnodename) is preferred; when it is blank, the business
		// node's name is used.
		if (null == nodeNameObj || StringUtils.isBlank(nodeNameObj)) {
			nodeNameObj = bizNodeObj.get("name");
		}
		node.set("currentnodename", nodeNameObj);
	}
	
	/**
	 * @descrpiton: 获取正在处理中的节点
	 * @param node: 对象节点
	 * @return: kd.bos.dataentity.entity.DynamicObject 节点
	 */
	public static DynamicObject getProcessingNode(DynamicObject node) {
		// Checks in row order, each main row before its sub rows. A main row must be a flow-chart
		// node in processing; a sub row must also have subisaudit set.
		DynamicObjectCollection entryNodeCols = node.getDynamicObjectCollection("entrymainflow");
		int entryNodeSize = entryNodeCols.size();
		for (int i = 0; i < entryNodeSize; i++) {
			DynamicObject entryNodeCol = entryNodeCols.get(i);
			String flowBizStatus = entryNodeCol.getString("flowbizstatus");
			boolean isFlowChart = entryNodeCol.getBoolean("isflowchart");
			if ((isFlowChart) && SrcBizStatusEnum.PROCESSING.getVal().equals(flowBizStatus)) {
				return entryNodeCol;
			}
			DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");
			int subEntrySize = subEntryCols.size();
			for (int j = 0; j < subEntrySize; j++) {
				DynamicObject subEntryCol = subEntryCols.get(j);
				String subFlowBizStatus = subEntryCol.getString("subflowbizstatus");
				isFlowChart = subEntryCol.getBoolean("subisflowchart");
				boolean subIsAudit = subEntryCol.getBoolean("subisaudit");
				if (isFlowChart && subIsAudit && 
						SrcBizStatusEnum.PROCESSING.getVal().equals(subFlowBizStatus)) {
					return subEntryCol;
				}
			}
		}
		return null;
	}
	
	/**
	 * @descrpiton: 更新当前节点
	 * @param node: 对象节点
	 * @param operate: 操作
	 * @return: void
	 */
	public static void updateCurrFlowEntryNode(DynamicObject node, String operate) {
		// Only the bill's own row, main or sub, gets the audit or unaudit status, and only in
		// memory. Null when the bill's node is not in its flow.
		DynamicObject currNode = getCurrNode(node, false);
		if (null == currNode) {
			return;
		}
		updateEntryNodeStatus(currNode, operate);
		if (!(currNode.getDataEntityType() instanceof kd.bos.entity.SubEntryType)) {
			DynamicObjectCollection subEntryCols = currNode.getDynamicObjectCollection("entrysubflow");
			int subEntrySize = subEntryCols.size();
			for (int j = 0; j < subEntrySize; j++) {
				DynamicObject subEntryCol = subEntryCols.get(j);
				boolean isAudit = subEntryCol.getBoolean("subisaudit");
			}
		}
	}
	
	/**
	 * @descrpiton: 校验是否需要审核
	 * @param node: 对象节点
	 * @return: boolean 是否需要审核
	 */
	public static boolean isNeedAudit(DynamicObject node) {
		// A main row always needs audit and a sub row follows subisaudit. A bill whose node is not
		// found gives false.
		DynamicObject currNode = getCurrNode(node, false);
		if (null == currNode) {
			return false;
		}
		if ((currNode.getDataEntityType() instanceof kd.bos.entity.SubEntryType)) {
			return currNode.getBoolean("subisaudit");
		}
		return true;
	}
	
	/**
	 * @descrpiton: 更新节点状态
	 * @param node: 对象节点
	 * @param operate: 操作
	 * @return: void
	 */
	private static void updateEntryNodeStatus(DynamicObject node, String operate) {
		// "audit" sets both the business and bill flow status to HANDLED. "unaudit" sets the
		// business status to PROCESSING and the bill status to NOTSTART. Any other operate value
		// leaves the row as it is.
		String prefix = "";
		if (node.getDataEntityType() instanceof SubEntryType) {
			prefix = "sub";
		}
		if ("audit".equals(operate)) {
			node.set(prefix + "flowbizstatus", SrcBizStatusEnum.HANDLED.getVal());
			node.set(prefix + "flowbillstatus", SrcBizStatusEnum.HANDLED.getVal());
		} else if ("unaudit".equals(operate)) {
		  node.set
		    (prefix + "flowbizstatus", SrcBizStatusEnum.PROCESSING.getVal());
		  node
		    .set(prefix + "flowbillstatus", SrcBizStatusEnum.NOTSTART.getVal());
		}
	}
	
	/**
	 * @descrpiton: 校验下一节点是否需要更新
	 * @param node: 对象节点
	 * @return: boolean
	 */
	private static boolean isUpdateNextNode(DynamicObject node) {
		// Expects a main row, as getCurrNode with ignoreSubNode gives, and treats a null row as
		// ready. Sub rows that need no audit are ignored. For example, a handled main row with one
		// audited sub row still in processing gives false.
		if (null == node) {
			return true;
		}
		String flowBizStatus = node.getString("flowbizstatus");
		if (!SrcBizStatusEnum.HANDLED.getVal().equals(flowBizStatus)) {
			return false;
		}
		DynamicObjectCollection subEntryCols = node.getDynamicObjectCollection("entrysubflow");
		int subEntrySize = subEntryCols.size();
		for (int j = 0; j < subEntrySize; j++) {
			DynamicObject subEntryCol = subEntryCols.get(j);
			String subFlowBizStatus = subEntryCol.getString("subflowbizstatus");
			boolean isAudit = subEntryCol.getBoolean("subisaudit");
			if (isAudit && 
					!SrcBizStatusEnum.HANDLED.getVal().equals(subFlowBizStatus)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @descrpiton: 获取处理后的子节点
	 * @param node: 对象节点
	 * @return: kd.bos.dataentity.entity.DynamicObject 处理后的子节点
	 */
	public static DynamicObject getHandledChildrenNode(DynamicObject node) {
		// Tried in order: a handled, audited sub row of the current main row; then the next main
		// row if it is handled; then the first handled, audited sub row of that next main row.
		// Null when none apply.
		DynamicObject handledNode = getHandledSubChildrenNode(node);
		if (null != handledNode) {
			return handledNode;
		}
		DynamicObject nextNode = getNextNode(node);
		if (null == nextNode) {
			// handledNode is null at this point, so this returns null when there is no next main
			// row.
			return handledNode;
		}
		String flowBizStatus = nextNode.getString("flowbizstatus");
		if (SrcBizStatusEnum.HANDLED.getVal().equals(flowBizStatus)) {
			return nextNode;
		}
		DynamicObjectCollection subEntryCols = nextNode.getDynamicObjectCollection("entrysubflow");
		int subEntrySize = subEntryCols.size();
		for (int j = 0; j < subEntrySize; j++) {
			DynamicObject subEntryCol = subEntryCols.get(j);
			String subFlowBizStatus = subEntryCol.getString("subflowbizstatus");
			boolean isAudit = subEntryCol.getBoolean("subisaudit");
			if (isAudit && 
					SrcBizStatusEnum.HANDLED.getVal().equals(subFlowBizStatus)) {
				return subEntryCol;
			}
		}
		return handledNode;
	}
	
	/**
	 * @descrpiton: 获取处理后的子节点
	 * @param node: 对象节点
	 * @return: kd.bos.dataentity.entity.DynamicObject 处理后的子节点
	 */
	private static DynamicObject getHandledSubChildrenNode(DynamicObject node) {
		// Returns null when the bill's node is itself a sub row, so only sub rows under a current
		// main row are searched.
		DynamicObject currNode = getCurrNode(node, false);
		if (null == currNode) {
			return null;
		}
		if (currNode.getDataEntityType() instanceof kd.bos.entity.SubEntryType) {
			return null;
		}
		DynamicObjectCollection subEntryCols = currNode.getDynamicObjectCollection("entrysubflow");
		int subEntrySize = subEntryCols.size();
		for (int j = 0; j < subEntrySize; j++) {
			DynamicObject subEntryCol = subEntryCols.get(j);
			String subFlowBizStatus = subEntryCol.getString("subflowbizstatus");
			boolean isAudit = subEntryCol.getBoolean("subisaudit");
			if (isAudit && SrcBizStatusEnum.HANDLED.getVal().equals(subFlowBizStatus)) {
				return subEntryCol;
			}
		}
		return null;
	}
	
	/**
	 * @descrpiton: 获取未处理的父节点
	 * @param node: 对象节点
	 * @return: kd.bos.dataentity.entity.DynamicObject 未处理的父节点
	 */
	public static DynamicObject getUnHandledParentNode(DynamicObject node) {
		// Anchors on the main row that owns the bill's node, so a match inside a sub flow is
		// measured from its main row. Falls back to the bill's own name when no row matches.
		String bizObject;
		List<DynamicObject> plainNodeList = PdsFlowConfigUtils.getPlainNode(node);
		DynamicObject parentNode = getCurrNode(node, true);
		String nodeName = node.getDataEntityType().getName();
		if (null != parentNode) {
			nodeName = parentNode.getString("bizobject");
		}
		bizObject = null;
		boolean isFindNode = false;
		String bizStatus = "";
		boolean isAudit = true;
		// Walks backwards from the anchor and returns the nearest earlier entry that needs audit
		// and is not handled. Main rows always need audit; sub rows need it only when subisaudit
		// is set. For [A handled, B processing, C] and anchor C, the result is B.
		for (int i = plainNodeList.size() - 1; i >= 0; i--) {
			boolean isSubNode = false;
			DynamicObject plainNode = plainNodeList.get(i);
			if (plainNode.getDynamicObjectType() instanceof kd.bos.entity.SubEntryType) {
				bizObject = plainNode.getString("subbizobject");
				isSubNode = true;
			} else {
				bizObject = plainNode.getString("bizobject");
			}
			if (bizObject.equals(nodeName)) {
				isFindNode = true;
			} else {
				if (isFindNode) {
					if (isSubNode) {
						isAudit = plainNode.getBoolean("subisaudit");
						bizStatus = plainNode.getString("subflowbizstatus");
					} else {
						isAudit = true;
						bizStatus = plainNode.getString("flowbizstatus");
					}
					if (isAudit && !SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus)) {
						return plainNode;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * @descrpiton: 获取处理后的父节点
	 * @param node: 对象节点
	 * @return: kd.bos.dataentity.entity.DynamicObject 处理后的父节点
	 */
	public static DynamicObject getHandledParentNode(DynamicObject node) {
		// Same anchor as getUnHandledParentNode.
		String bizObject;
		List<DynamicObject> plainNodeList = PdsFlowConfigUtils.getPlainNode(node);
		DynamicObject parentNode = getCurrNode(node, true);
		String nodeName = node.getDataEntityType().getName();
		if (null != parentNode) {
			nodeName = parentNode.getString("bizobject");
		}
		bizObject = null;
		boolean isFindNode = false;
		String bizStatus = "";
		boolean isAudit = true;
		// Walks backwards and returns the nearest earlier entry that needs audit and is handled.
		// For [A handled, B processing, C] and anchor C, B is skipped and A is returned.
		for (int i = plainNodeList.size() - 1; i >= 0; i--) {
			boolean isSubNode = false;
			DynamicObject plainNode = plainNodeList.get(i);
			if (plainNode.getDynamicObjectType() instanceof kd.bos.entity.SubEntryType) {
				bizObject = plainNode.getString("subbizobject");
				isSubNode = true;
			} else {
				bizObject = plainNode.getString("bizobject");
			}
			if (bizObject.equals(nodeName)) {
				isFindNode = true;
			} else {
				if (isFindNode) {
					if (isSubNode) {
						isAudit = plainNode.getBoolean("subisaudit");
						bizStatus = plainNode.getString("subflowbizstatus");
					} else {
						isAudit = true;
						bizStatus = plainNode.getString("flowbizstatus");
					}
					if (isAudit && SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus)) {
						return plainNode;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * @descrpiton: 获取处理中或者已处理的节点对应的对象标识
	 * @param node: 对象节点
	 * @return: java.util.List<java.lang.String> 节点
	 */
	public static List<String> getProcessingOrHandledBizObjs(DynamicObject node) {
		// Names are collected from the end of the flat list, so they come in reverse flow order,
		// and a name that appears twice is added twice.
		List<String> bizObjList = new ArrayList();
		String bizObject;
		List<DynamicObject> plainNodeList = PdsFlowConfigUtils.getPlainNode(node);
		bizObject = null;
		String bizStatus = "";
		for (int i = plainNodeList.size() - 1; i >= 0; i--) {
			boolean isSubNode = false;
			DynamicObject plainNode = plainNodeList.get(i);
			if (plainNode.getDynamicObjectType() instanceof SubEntryType) {
				isSubNode = true;
				bizStatus = plainNode.getString("subflowbizstatus");
			} else {
				bizStatus = plainNode.getString("flowbizstatus");
			}
			if ((SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus)) 
					|| (SrcBizStatusEnum.PROCESSING.getVal().equals(bizStatus))) {
				if (isSubNode) {
					bizObject = plainNode.getString("subbizobject");
				} else {
					bizObject = plainNode.getString("bizobject");
				}
				bizObjList.add(bizObject);
			}
		}
		return bizObjList;
	}
	
	/**
	 * @descrpiton: 是否处理结束
	 * @param node: 对象节点
	 * @return: boolean
	 */
	public static boolean isProjectEnded(DynamicObject node) {
		// The answer comes from the last audited entry whose status is processing, handled or
		// ended: processing sets false, and handled or ended sets true. Other statuses leave the
		// earlier value. [A handled, B processing] gives false and [A processing, B handled] gives
		// true. An empty list, or one with no audited entries, gives false.
		boolean isHandle = false;
		List<DynamicObject> plainNodeList = PdsFlowConfigUtils.getPlainNode(node);
		String bizStatus = "";
		for (DynamicObject plainNode : plainNodeList) {
			boolean isAudit = false;
			if (plainNode.getDynamicObjectType() instanceof SubEntryType) {
				bizStatus = plainNode.getString("subflowbizstatus");
				isAudit = plainNode.getBoolean("subisaudit");
			} else {
				bizStatus = plainNode.getString("flowbizstatus");
				isAudit = true;
			}
			if (!isAudit) {
				continue;
			}
			if (SrcBizStatusEnum.PROCESSING.getVal().equals(bizStatus)) {
				isHandle = false;
				continue;
			}
			if ((SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus)) 
					|| (SrcBizStatusEnum.ENDED.getVal().equals(bizStatus))) {
				isHandle = true;
			}
		}
		return isHandle;
	}
	
	/**
	 * @descrpiton: 获取自动发布的对象列表
	 * @param objs: 对象
	 * @return: kd.bos.dataentity.entity.DynamicObject[]
	 */
	public static DynamicObject[] getAutoPublishObjs(DynamicObject[] objs) {
		// Keeps the bills whose flow, main or sub rows, has no src_bidpublish node.
		List<DynamicObject> autoPublishObjList = new ArrayList();
		for (DynamicObject obj : objs) {
			if (!hasNode(obj, "src_bidpublish")) {
				autoPublishObjList.add(obj);
			}
		}
		return autoPublishObjList.toArray(new DynamicObject[0]);
	}
	
	/**
	 * @descrpiton: 获取同时生成询报价单的对象列表
	 * @param objs: 对象
	 * @return: kd.bos.dataentity.entity.DynamicObject[]
	 */
	public static DynamicObject[] getAllCreateObjs(DynamicObject[] objs) {
		// Keeps bills that pass isNeedCreateTndBill and whose flow has both a tnd_quotebill and a
		// tnd_tenderbill node. The next two methods take the bills with only one of the two.
		List<DynamicObject> allCreateObjList = new ArrayList();
		for (DynamicObject obj : objs) {
			if (isNeedCreateTndBill(obj)) {
				if ((hasNode(obj, "tnd_quotebill")) 
						&& (hasNode(obj, "tnd_tenderbill"))) {
					allCreateObjList.add(obj);
				}
			}
		}
		return allCreateObjList.toArray(new DynamicObject[0]);
	}
	
	/**
	 * @descrpiton: 获取只有询价单的对象列表
	 * @param objs: 对象
	 * @return: kd.bos.dataentity.entity.DynamicObject[]
	 */
	public static DynamicObject[] getOnlyCreateQuoObjs(DynamicObject[] objs) {
		// Bills that pass isNeedCreateTndBill and have a tnd_quotebill node but no tnd_tenderbill
		// node.
		List<DynamicObject> needCreateQuoList = new ArrayList();
		for (DynamicObject obj : objs) {
			if (isNeedCreateTndBill(obj)) {
				if ((hasNode(obj, "tnd_quotebill")) 
						&& (!hasNode(obj, "tnd_tenderbill"))) {
					needCreateQuoList.add(obj);
				}
			}
		}
		return needCreateQuoList.toArray(new DynamicObject[0]);
	}
	
	/**
	 * @descrpiton: 获取只有报价单的对象列表
	 * @param objs: 对象
	 * @return: kd.bos.dataentity.entity.DynamicObject[]
	 */
	public static DynamicObject[] getOnlyCreateTenderObjs(DynamicObject[] objs) {
		// Bills that pass isNeedCreateTndBill and have a tnd_tenderbill node but no tnd_quotebill
		// node.
		List<DynamicObject> needCreateTenderList = new ArrayList();
		for (DynamicObject obj : objs) {
			if (isNeedCreateTndBill(obj)) {
				if ((!hasNode(obj, "tnd_quotebill")) 
						&& (hasNode(obj, "tnd_tenderbill"))) {
					needCreateTenderList.add(obj);
				}
			}
		}
		return needCreateTenderList.toArray(new DynamicObject[0]);
	}
	
	/**
	 * @descrpiton: 校验是否需要生成询报价单
	 * @param obj: 对象
	 * @return: boolean
	 */
	public static boolean isNeedCreateTndBill(DynamicObject obj) {
		// False only for that one source class number; a bill with no source class number gives
		// true.
		String sourceclass = obj.getString("sourceclass.number");
		return !"C011402".equals(sourceclass);
	}
	
	/**
	 * @descrpiton: 根据节点校验是否存在此节点
	 * @param obj: 对象
	 * @param nodeName: 节点名称
	 * @return: boolean
	 */
	public static boolean hasNode(DynamicObject obj, String nodeName) {
		// Searches both main and sub rows, so a node named only in a sub flow still counts.
		return null != getCurrNode(obj, nodeName, false);
	}

	/**
	 * 获取单据列表的过滤条件：业务状态已开始、有单据编号，并按参数限制为本人创建或项目成员可见的单据
	 */
	public static QFilter getBillListFilter(String entityKey) {
		// 业务状态不为空且不是未开始
		QFilter filter = new QFilter("bizstatus", "!=", "");
		// Both empty and not-started business statuses are excluded, as are bills without a
		// number.
		filter.and("bizstatus", "!=", SrcBizStatusEnum.NOTSTART.getVal());
		filter.and("billno", "!=", "");
		// 项目名称不为空或寻源类型不为0
		filter.and(new QFilter("bidname", "!=", "").or("srctype", "!=", 0));

		// 以下是显示项目成员单据
		Object isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
		// A missing parameter is treated as true. In that case, and when the parameter is true,
		// only bills created by the current user or whose ids are in the project-member list for
		// entityKey are shown.
		if ((null == isbidderAuth) || ((boolean) isbidderAuth)) {
			filter.and(new QFilter("creator", "=", RequestContext.get().getCurrUserId())
					.or("id", "in", SrcProjectMemberUtil.getProjMemberIDListByBizObj(entityKey)));
		}
		return filter;
	}

	/**
	 * 判断当前节点的扩展实体是否为项目扩展实体
	 */
	public static boolean isExtObj(DynamicObject node) {
		// Reads subextobject or extobject depending on the row type; a bill whose node is not
		// found gives false.
		DynamicObject currNode = SrcBidCompTplUtil.getCurrNode(node, false);
		boolean isExtObj = false;
		if (null != currNode) {
			String extObj = "";
			if (currNode.getDataEntityType() instanceof SubEntryType) {
				extObj = currNode.getString("subextobject");
			} else {
				extObj = currNode.getString("extobject");
			}
			if (extObj.startsWith("src_project_ext")) {
				isExtObj = true;
			}
		}
		return isExtObj;
	}
}
