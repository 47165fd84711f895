/*
 * Manages the negotiation rounds of a sourcing project. It finds a project's latest negotiation
 * bill by its numeric turn, creates a new round's bill together with its quote component records,
 * and turns a negotiation bill into one supplier quote bill per supplier, with a message to each
 * supplier. It also answers status questions, such as whether a round is still running or is
 * competitive. Bills and components are linked through the parentid, entitykey and pentitykey
 * fields, and component entry rows are copied by setEntry, which skips a per-form list of fields.
 * Most methods read or write through the platform's business data, query and operation services,
 * so each call can reach the database.
 */
package kd.scm.src.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.pds.common.util.PdsDefaultConfigUtil;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.PdsParameterUtils;
import kd.scm.pds.common.util.SendMessageUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.util.TndQuoteUtil;
import kd.scm.src.common.extplugin.purlist.SrcPurlistEntryFilter;
import kd.scm.src.common.negopen.SrcNegOpenContext;

public class SrcNegotiateUtil {
	private static Log log = LogFactory.getLog(SrcNegotiateUtil.class);
	/**
	 * Property path of the component key on a selected row. It is used both to group selected rows
	 * in getQuoteData and to fill the compkey column of copied entries in setEntry.
	 */
	private final static String COMPKEY = "compkey.number";

	/**
	 * Adds a condition for rows whose business partner id is 0, loads the full bills of the form
	 * and returns the one with the highest turn. Returns null when nothing matches.
	 */
	public static DynamicObject getQuoteBill(String formId, QFilter qfilter) {
		qfilter.and("bizpartner.id", QCP.equals, 0);
		String selectFields = DynamicObjectUtil.getSelectfields(formId, true);
		DynamicObject[] negObjs = BusinessDataServiceHelper.load(formId, selectFields, qfilter.toArray());
		return getLastTurnsNegBill(negObjs);
	}

	/**
	 * The parent form's data entity is taken as the project. Returns null when the view has no
	 * parent view.
	 */
	public static DynamicObject getLastTurnsNegBill(IFormView view) {
		IFormView parentView = view.getParentView();
		if (parentView == null) {
			return null;
		}
		QFilter qfilter = new QFilter("project.id", QCP.equals, SrmCommonUtil.getPkValue(parentView.getModel().getDataEntity()));
		return getQuoteBill("src_negotiatebill", qfilter);
	}

	/**
	 * Sorts by turns parsed as an integer and takes the last element, so the highest turn wins;
	 * for example turns 1, 3 and 2 give the bill with turn 3. Sorting an ordered stream is stable,
	 * so for equal turns the later one in the array is returned. An empty array gives null, and a
	 * non-integer turns makes parseInt throw.
	 */
	public static DynamicObject getLastTurnsNegBill(DynamicObject[] negObjs) {
		if (negObjs.length == 0) {
			return null;
		}
		Function<DynamicObject,Integer> function = row-> Integer.parseInt(row.getString("turns")); 
		List<DynamicObject> sortList = Arrays.asList(negObjs).stream().sorted(Comparator.comparing(function)).collect(Collectors.toList());
		return sortList.get(sortList.size() - 1);
	}

	/**
	 * Same as the three-argument form with isreplenish false.
	 */
	public static void setMultiquotecomdata(DynamicObject negBillObj, Map<String, List<DynamicObject>> selectData) {
		setMultiquotecomdata(negBillObj, selectData, false);
	}

	/**
	 * 
	 * 更新报价模板数据（商务标 技术标）
	 *
	 * @param selectData
	 *            选择数据
	 * @param isreplenish(是否补采)
	 */
	public static void setMultiquotecomdata(DynamicObject negBillObj, Map<String, List<DynamicObject>> selectData, boolean isreplenish) {

		// For each component form key in selectData, looks for a component already attached to
		// this bill, that is, one with parentid equal to the bill id and entitykey equal to the
		// form key. If one is found, the selected rows are appended to its entries and it is
		// saved. Otherwise a new component is built by setvalueToOnlinecom and saved. Save results
		// are not checked here.
		String negBillObjId = negBillObj.getString("id");
		String turns = negBillObj.getString("turns");
		QFilter filter = new QFilter("parentid", QCP.equals, negBillObjId);
		String comFormId = "";
		DynamicObject compData = null;
		OperateOption option = OperateOption.create();
		for (Map.Entry<String, List<DynamicObject>> entry : selectData.entrySet()) {
			comFormId = entry.getKey();
			// A blank key names no form to load, so it is skipped.
			if (comFormId == null || comFormId.trim().length() <= 0) {
				continue;
			}
			QFilter comFilter = new QFilter("entitykey", QCP.equals, comFormId);
			// This first load only fetches id and taxtype to test whether the component exists.
			// The full object is then reloaded by id so that its entry collection is available for
			// appending.
			compData = BusinessDataServiceHelper.loadSingle(comFormId, "id,taxtype", new QFilter[] { filter, comFilter });
				if (compData != null) {
				compData = BusinessDataServiceHelper.loadSingle(compData.getLong("id"), comFormId);
				DynamicObjectCollection entryentity = compData.getDynamicObjectCollection("entryentity");
				List<DynamicObject> list = entry.getValue();
				DynamicObjectType type = entryentity.getDynamicObjectType();
				// Fields configured as cleared, plus the fixed key and result fields, are not
				// copied from the selected rows.
				List<String> clearFieldList = getClearFieldList(negBillObj, compData);
				for (int i = 0; i < list.size(); i++) {
					DynamicObject sourceRow = list.get(i);
					setEntry(entryentity, type, sourceRow, turns, clearFieldList);
				}
				compData.set("entryentity", entryentity);
				// A blank tax type defaults to "1", the same default that setvalueToOnlinecom
				// applies.
				if (StringUtils.isBlank(compData.get("taxtype"))) {
					compData.set("taxtype", "1");
				}
				OperationServiceHelper.executeOperate("save", comFormId, new DynamicObject[] { compData }, option);
			} else {
				compData = BusinessDataServiceHelper.newDynamicObject(comFormId);
				// A new component is saved only when setvalueToOnlinecom returns an object.
				compData = setvalueToOnlinecom(compData, entry.getValue(), Long.parseLong(negBillObjId), turns, isreplenish);
				if (compData != null) {
					OperationServiceHelper.executeOperate("save", comFormId, new DynamicObject[] { compData }, option);
				}
			}
		}
		// After the components are saved, the bill's template entry rows are rebuilt from the
		// project's purchase list for the form keys in selectData. The bill is saved again only
		// when that rebuild reports a change.
		DynamicObject sourceObj = BusinessDataServiceHelper.loadSingle(negBillObj.getLong("project.id"), "src_purlist");
		DynamicObject targetObj = BusinessDataServiceHelper.loadSingle(negBillObjId, "src_negotiatebill");
		boolean isChanged = TemplateUtil.createNegTplEntryData(sourceObj, targetObj, selectData.keySet(), false);
		if (isChanged) {
			PdsCommonUtils.saveDynamicObjects(targetObj);
		}
	}

	/**
	 * 
	 * 生成商务标 技术标
	 *
	 * @param selectData
	 *            选择数据
	 * @param formId
	 *            表单标识
	 * @param pkValue
	 *            项目id
	 * @param turns
	 *            轮次
	 */
	public static String createNegotiateBill(DynamicObject negBill, Map<String, List<DynamicObject>> selectData, String formId, String pkValue, String turns) {
		// Delegates with isreplenish false and a fresh error buffer that the caller never sees, so
		// a failure shows only as the return value "0".
		return createNegotiateBill(negBill, selectData, formId, pkValue, turns, false, new StringBuilder());
	}

	/**
	 * Same as above, but the save errors are written into the caller's buffer.
	 */
	public static String createNegotiateBill(DynamicObject negBill, Map<String, List<DynamicObject>> selectData, String formId, String pkValue, String turns, StringBuilder errorMessage) {
		return createNegotiateBill(negBill, selectData, formId, pkValue, turns, false, errorMessage);
	}

	/**
	 * 
	 * 生成商务标 技术标
	 *
	 * @param selectData
	 *            选择数据
	 * @param formId
	 *            表单标识
	 * @param pkValue
	 *            项目id
	 * @param turns
	 *            轮次
	 * @param isreplenish(是否补采)
	 */
	public static String createNegotiateBill(DynamicObject negBill, Map<String, List<DynamicObject>> selectData, String formId, String pkValue, String turns, boolean isreplenish, 
			StringBuilder errorMessage) {
		// Builds and saves a new negotiation bill for the project. It then saves an empty copy of
		// each template component that the selection does not cover, and a filled component for
		// each selected form key. Returns the new bill id as a string, or "0" when any save fails.
		// Once the bill has been saved, a later failure deletes the bill and its components
		// through deleteBillAndComp, and the operation errors are appended to errorMessage. The
		// negBill argument is replaced by a new object and never read.
		OperateOption option = OperateOption.create();
		negBill = BusinessDataServiceHelper.newDynamicObject(formId);
		ORM orm = ORM.create();
		// The id is generated before the save so that the filled components can reference the bill
		// through genLongId.
		long genLongId = orm.genLongId(formId);
		String billId = String.valueOf(genLongId);
		DynamicObject purListObj = getPurListObj(pkValue);
		// setQuoteBillHeader advances the turn. A blank turns becomes the first negotiation turn;
		// otherwise the value is turns + 1, so "2" becomes "3".
		negBill = setQuoteBillHeader(negBill, formId, pkValue, turns, genLongId);
		negBill.set("isreplenish", isreplenish);
		negBill.set("turns", negBill.getString("turns"));
		// A supplementary round gets the current time as its deadline.
		if (isreplenish) {
			negBill.set("deadline", new Date());
		}

        // The negotiation type falls back to online when the configuration gives no default value.
        String negotiateType = PdsCommonUtils.object2String(PdsDefaultConfigUtil.getDefaultValue(negBill, "src_negotiatebill", formId, "negotiatetype", SrcNegotiatetypeEnums.ONLINE.getValue()), SrcNegotiatetypeEnums.ONLINE.getValue());
		negBill.set("negotiatetype", negotiateType);
		// The template and its entry rows come from the purchase list only when the project has
		// one.
		if (null != purListObj) {
			DynamicObject template = purListObj.getDynamicObject("template");
			if (null != template) {
				negBill.set("template", template.getPkValue());
			}
			TemplateUtil.createNegTplEntryData(purListObj, negBill, selectData.keySet(), false);
		}
		
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", formId, new DynamicObject[] { negBill }, option);
		// Nothing has been saved yet at this point, so there is nothing to delete before
		// returning.
		if (!saveResult.isSuccess()) {
		    PdsCommonUtils.buildOpErrorMessage(saveResult, errorMessage);
			return "0";
		}
		// Each component key of the purchase list's template that has no entry in selectData gets
		// a component cloned from the purchase list's component. Keys with no component data are
		// skipped.
		List<String> compKeyList = TemplateUtil.getCompKeyList(purListObj);
		for (String compKey : compKeyList) {
			if (null == selectData.get(compKey)) {
				DynamicObject compData = TemplateUtil.getCompData(purListObj, compKey);
				if (compData == null) {
					continue;
				}
				// The clone is re-parented to the new bill and its entries are cleared, so only
				// the component header carries over.
				DynamicObject newCompData = (DynamicObject) OrmUtils.clone(compData, false, true);
				newCompData.set("parentid", negBill.getPkValue());
				newCompData.set("entitykey", compKey);
				newCompData.set("pentitykey", formId);
				DynamicObjectCollection newCols = newCompData.getDynamicObjectCollection("entryentity");
				newCols.clear();
				saveResult = OperationServiceHelper.executeOperate("save", compKey, new DynamicObject[] { newCompData }, option);
				if (!saveResult.isSuccess()) {
					PdsCommonUtils.deleteBillAndComp(negBill);
                    PdsCommonUtils.buildOpErrorMessage(saveResult, errorMessage);
					return "0";
				}
			}
		}
		// Turns is re-read from the bill so that the components carry the incremented turn, not
		// the value passed in.
		turns = negBill.getString("turns");
		for (String comFormId : selectData.keySet()) {
			// Form keys with an empty row list are skipped. setvalueToOnlinecom reads the first
			// row, so it needs at least one row.
			if (selectData.get(comFormId).size() != 0) {
				DynamicObject multiquotecomdata = BusinessDataServiceHelper.newDynamicObject(comFormId);
				List<DynamicObject> list = selectData.get(comFormId);
				multiquotecomdata = setvalueToOnlinecom(multiquotecomdata, list, genLongId, turns, isreplenish);
				if (multiquotecomdata != null) {
					saveResult = OperationServiceHelper.executeOperate("save", comFormId, new DynamicObject[] { multiquotecomdata }, option);
					if (!saveResult.isSuccess()) {
                        PdsCommonUtils.deleteBillAndComp(negBill);
                        PdsCommonUtils.buildOpErrorMessage(saveResult, errorMessage);
						return "0";
					}
				}
			}
		}
		return billId;
	}

	/**
	 * Long.parseLong throws NumberFormatException for a null or non-numeric id.
	 */
	private static DynamicObject getPurListObj(String pkVal) {
		return BusinessDataServiceHelper.loadSingle(Long.parseLong(pkVal), "src_purlist");
	}

	/**
	 * Appends one new entry of the given type to entryentity, copying each property of that type
	 * from sourceRow unless it is in clearFieldList. Some properties are derived rather than
	 * copied: entrystatus becomes "A"; historyprice and historytaxprice take the source price and
	 * taxprice; preamount and pretaxamount take amount and taxamount; turns takes the given turn;
	 * costdetail becomes "0"; srcentryid takes the source entryid; compkey takes the source
	 * component key. The purlistentry_fj and purlistentry_supfj collections are cloned through
	 * setFJVal, and other collections through cloneCols.
	 */
	public static void setEntry(DynamicObjectCollection entryentity, DynamicObjectType type, DynamicObject sourceRow, String turns, List<String> clearFieldList) {
		List<String> entryentityProperties = DynamicObjectUtil.getEntryentityProperties(type);
		DynamicObject entry = new DynamicObject(type);
		StringBuilder logMsg = new StringBuilder();
		for (int i = 0; i < entryentityProperties.size(); i++) {
			if (clearFieldList.contains(entryentityProperties.get(i))) {
				continue;
			}
			Object val = null;
			// sourceRow can be of a different type than the target, so a property that the source
			// lacks only skips that field.
			try {
				val = sourceRow.get(entryentityProperties.get(i));
			} catch (Exception e) {
				continue;
			}
			// The property is only read once it is known to exist on the source; the special cases
			// below then decide what is written.
			if ("entrystatus".equals(entryentityProperties.get(i))) {
				entry.set(entryentityProperties.get(i), "A");
			} else if ("historyprice".equals(entryentityProperties.get(i))) {
				entry.set("historyprice", sourceRow.get("price"));
			} else if ("historytaxprice".equals(entryentityProperties.get(i))) {
				entry.set("historytaxprice", sourceRow.get("taxprice"));
			} else if ("preamount".equals(entryentityProperties.get(i))) {
				entry.set("preamount", sourceRow.get("amount"));
			} else if ("pretaxamount".equals(entryentityProperties.get(i))) {
				entry.set("pretaxamount", sourceRow.get("taxamount"));
			} else if ("turns".equals(entryentityProperties.get(i))) {
				entry.set(entryentityProperties.get(i), turns);
			} else if ("costdetail".equals(entryentityProperties.get(i))) {
				entry.set(entryentityProperties.get(i), "0");
			} else if ("srcentryid".equals(entryentityProperties.get(i))) {
				entry.set(entryentityProperties.get(i), sourceRow.getString("entryid"));
			} else if ("compkey".equals(entryentityProperties.get(i))) {
				entry.set(entryentityProperties.get(i), sourceRow.getString(COMPKEY));
			} else if ("purlistentry_fj".equals(entryentityProperties.get(i))) {
				setFJVal(entry, sourceRow, entryentityProperties.get(i));
			} else if ("purlistentry_supfj".equals(entryentityProperties.get(i))) {
				setFJVal(entry, sourceRow, entryentityProperties.get(i));
			} else if (val instanceof DynamicObjectCollection) {
				entry.set(entryentityProperties.get(i), PdsCommonUtils.cloneCols(sourceRow, entryentityProperties.get(i)));
			} else {
                // A plain value is set only when the target type has the property. Failures are
                // collected into one log message instead of stopping the copy.
                try {
                    DynamicProperty property = entry.getDynamicObjectType().getProperty(entryentityProperties.get(i));
                    if (null != property) {
                        entry.set(entryentityProperties.get(i), val);
                    }
                } catch (Exception e) {
                    logMsg.append("###SrcNegotiateUtil.setEntry exception:").append(e.getMessage()).append(';');
                }
			}
		}
		// Writes one log line per created entry, either a fixed marker or the collected errors.
		BizLog.log(logMsg.length() == 0 ? "###SrcNegotiateUtil.setEntry" : logMsg.toString());
		// billtype "3" is set on every entry created here, while createCompData sets "2" on
		// supplier quote copies.
		entry.set("billtype", "3");
		entryentity.add(entry);
	}

	/**
	 * 获取需要清空的字段
	 *
	 * @param negBillObj
	 * @param compData
	 * @return
	 */
	public static List<String> getClearFieldList(DynamicObject negBillObj, DynamicObject compData) {
		// The component key is the entity name of the component object. The list starts with the
		// properties of entryentity configured as isclearup for this bill. id, seq and the result,
		// order ratio and confirmed quantity fields (current and previous) are then added, so none
		// of them are copied into the new round's rows.
		String compKey = compData.getDynamicObjectType().getName();
		List<String> proList = PdsCompConfigUtil.getPros(negBillObj, compKey, "entryentity", "isclearup", true);
		proList.add("id");
		// 排出字段
		proList.add("seq");
		proList.add("result");
		proList.add("orderratio");
		proList.add("cfmqty");
		proList.add("preresult");
		proList.add("preorderratio");
		proList.add("precfmqty");
		return proList;
	}

	/**
	 * Same as the five-argument form with isreplenish false.
	 */
	public static DynamicObject setvalueToOnlinecom(DynamicObject compData, List<DynamicObject> selectData, long genLongId, String turns) {
		return setvalueToOnlinecom(compData, selectData, genLongId, turns, false);
	}

	/**
	 * 给报价模板选择数据赋值
	 *
	 * @param compData
	 *            报价单模板
	 * @param selectData
	 *            选择数据
	 * @param negBillId
	 *            纯数字id
	 * @return 模板动态对象
	 */
	public static DynamicObject setvalueToOnlinecom(DynamicObject compData, List<DynamicObject> selectData, long negBillId, String turns, boolean isreplenish) {
		// Ties the component to the bill: parentid holds the bill id as a string, entitykey the
		// component's own entity name, and pentitykey the negotiation bill form. The selected rows
		// are appended through setEntry. Then taxtype, curr and decisiontype are taken from the
		// first selected row's parent object, or, when that row has no parent, by querying the
		// component form for the row's billid. If neither source is found, those header fields are
		// left unset.
		compData.set("parentid", String.valueOf(negBillId));
		compData.set("entitykey", compData.getDynamicObjectType().getName());
		compData.set("pentitykey", "src_negotiatebill");
		DynamicObjectCollection entryentity = compData.getDynamicObjectCollection("entryentity");
		DynamicObjectType type = entryentity.getDynamicObjectType();
		// The bill is loaded by id from the database, so its configuration can only be read once
		// the bill has been saved; createNegotiateBill calls this after its save.
		DynamicObject negBillObj = BusinessDataServiceHelper.loadSingle(negBillId, "src_negotiatebill");
		List<String> clearFieldList = getClearFieldList(negBillObj, compData);
		for (int i = 0; i < selectData.size(); i++) {
			DynamicObject sourceRow = selectData.get(i);
			setEntry(entryentity, type, sourceRow, turns, clearFieldList);
		}
		compData.set("entryentity", entryentity);
		// An empty selection makes get(0) throw. createNegotiateBill skips empty lists before
		// calling this.
		DynamicObject selectDataInfo = selectData.get(0);
		DynamicObject compInfo = selectDataInfo.getParent();
		if (compInfo == null) {
			compInfo = QueryServiceHelper.queryOne(compData.getDynamicObjectType().getName(), "id,taxtype,curr,decisiontype",
					new QFilter[] { new QFilter("id", QCP.equals, selectDataInfo.getLong("billid")) });
		}
		if (compInfo == null) {
			return compData;
		}
		// A blank source tax type defaults to "1".
		compData.set("taxtype", StringUtils.isBlank(compInfo.get("taxtype")) ? "1" : compInfo.get("taxtype"));
		compData.set("curr", compInfo.get("curr"));
		compData.set("decisiontype", compInfo.get("decisiontype"));
		return compData;
	}

	/**
	 * 
	 * 给报价单简单属性赋值
	 *
	 * @param negBillObj
	 *            报价单动态属性
	 * @param formId
	 *            表单id
	 * @param pkValue
	 *            项目id
	 * @param turns
	 *            轮次
	 * @param genLongId
	 *            id
	 * @return 报价单动态属性
	 */
	public static DynamicObject setQuoteBillHeader(DynamicObject negBillObj, String formId, String pkValue, String turns, long genLongId) {
		// Fills the header of a new negotiation bill. Project, org and current node come from the
		// src_project record when it is found. The given id, saved status, opentype "1" and the
		// next turn are set, and the current time and current user become the bill date, create
		// time and creator.
		negBillObj.set("project", pkValue);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkValue), "src_project");
		if (Objects.nonNull(obj)) {
			negBillObj.set("org", obj.getLong("org.id"));
			negBillObj.set("currentnode", obj.get("currentnode"));
		}
		negBillObj.set("id", genLongId);
		negBillObj.set("billstatus", BillStatusEnum.SAVE.getVal());
		negBillObj.set("opentype", "1");
		// A blank turns starts at the first negotiation turn. Otherwise the turn is incremented,
		// so a non-numeric turns throws NumberFormatException.
		if (StringUtils.isBlank(turns)) {
			turns = QuoteTurnsEnums.NEGOTIATE01.getValue();
			negBillObj.set("turns", turns);
		} else {
			int nextTurns = Integer.parseInt(turns) + 1;
			turns = String.valueOf(nextTurns);
			negBillObj.set("turns", turns);
		}
		Date date = new Date();
		negBillObj.set("billdate", date);
		negBillObj.set("createtime", date);
		negBillObj.set("creator", RequestContext.get().getCurrUserId());
		return negBillObj;
	}

	/**
	 * 获取选择的报价单明细
	 * 
	 * @param view
	 * @return
	 */
	public static Map<String, List<DynamicObject>> getQuoteData(IFormView view) {
		// Groups the selected grid rows by component key. When the project's latest negotiation
		// bill is still unopened (isUnOpen), a selected row is dropped if its entryid already
		// appears as a srcentryid in that bill's component with the same key, so rows already in
		// the round are not added twice. Otherwise every selected row that has a project is kept.
		IDataModel model = view.getModel();
		EntryGrid entryGrid = view.getControl("entryentity");
		Map<String, List<DynamicObject>> compEntryMap = new HashMap<String, List<DynamicObject>>(16);
		int[] selectRows = entryGrid.getSelectRows();
		List<String> compKeyList = new ArrayList<>();
		String compKey = null;
		List<Integer> selectRowList = new ArrayList<>();
		DynamicObject negBillObj = null;
		Map<String, DynamicObjectCollection> negEntryMap = new HashMap<>();
		String isNeedCheck = null;
		// The selected indexes refer to the model's entry collection.
		DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
		for (int i = 0; i < selectRows.length; i++) {
			int index = selectRows[i];
			DynamicObject row = rows.get(index);
			if (row == null) {
				continue;
			}
			// The key is recorded before the project check, so a key whose selected rows all lack
			// a project still gets an empty list in the result.
			compKey = row.getString(COMPKEY);
			if (!compKeyList.contains(compKey)) {
				compKeyList.add(compKey);
			}
			String entryId = row.getString("entryid");
			DynamicObject projectObj = row.getDynamicObject("project");
			if (projectObj == null) {
				continue;
			}
			// The latest bill and its open state are looked up once, from the first selected row
			// that has a project, and that decision applies to all rows. isNeedCheck is "1" to
			// filter and "0" to keep every row.
			if (null == isNeedCheck) {
				negBillObj = getNegBillObj(projectObj.getLong("id"));
				if (isUnOpen(negBillObj)) {
					isNeedCheck = "1";
				} else {
					isNeedCheck = "0";
				}
			}
			if ("1".equals(isNeedCheck)) {
				// negEntryMap caches each component's entries, so each key's component is loaded
				// at most once per call.
				if (!isExistEntryId(entryId, negBillObj, compKey, negEntryMap)) {
					selectRowList.add(index);
				}
			} else {
				selectRowList.add(index);
			}
		}
		Integer[] afterSelectRows = selectRowList.toArray(new Integer[selectRowList.size()]);
		// The second pass builds one list per key, with keys in the order first seen and rows in
		// selection order.
		for (int j = 0; j < compKeyList.size(); j++) {
			List<DynamicObject> entryList = new ArrayList<DynamicObject>();
			for (int i = 0; i < afterSelectRows.length; i++) {
				int index = afterSelectRows[i];
				DynamicObject selectedRow = rows.get(index);
				if (selectedRow == null) {
					continue;
				}
				compKey = selectedRow.getString(COMPKEY);
				if (compKey.equals(compKeyList.get(j))) {
					entryList.add(selectedRow);
				}
			}
			compEntryMap.put(compKeyList.get(j), entryList);
		}
		return compEntryMap;
	}

	/**
	 * Loads only the fields that isUnOpen and the turn sort need.
	 */
	public static DynamicObject getNegBillObj(long projectId) {
		QFilter qfilter = new QFilter("project", QCP.equals, projectId);
		String selectFields = "turns,isquotebidopen,deadline,billstatus";
		DynamicObject[] negBillObjs = BusinessDataServiceHelper.load("src_negotiatebill", selectFields, qfilter.toArray());
		return getLastTurnsNegBill(negBillObjs);
	}

	/**
	 * 报价项目未开标
	 * 
	 * @param negBillObj
	 * @return
	 */
	public static boolean isUnOpen(DynamicObject negBillObj) {
		// True when the bill exists, its quote has not been opened, and the quoting window still
		// counts as open. A passed deadline closes the window only when the bill is no longer in
		// saved status. For example, a saved bill past its deadline still counts as unopened, but
		// a bill in any other status past its deadline does not. A bill without a deadline stays
		// unopened until its quote is opened.
		if (null == negBillObj) {
			return false;
		}
		if (negBillObj.getBoolean("isquotebidopen")) {
			return false;
		}
		Date deadline = negBillObj.getDate("deadline");
		if (deadline != null && !BillStatusEnum.SAVE.getVal().equals(negBillObj.getString("billstatus"))
				&& TimeServiceHelper.now().after(deadline)) {
			return false;
		}
		return true;
	}

	/**
	 * 是否存在入围供应商
	 * 
	 * @param entryId
	 * @param negBillObj
	 * @param compKey
	 * @param negEntryMap
	 * @return
	 */
	public static boolean isExistEntryId(String entryId, DynamicObject negBillObj, String compKey, Map<String, DynamicObjectCollection> negEntryMap) {
		// Returns whether any entry of the bill's component for compKey has a srcentryid equal to
		// entryId. When the bill has no such component, an empty collection is cached under the
		// key, so the lookup is not repeated and the answer is false.
		DynamicObjectCollection rows = negEntryMap.get(compKey);
		if (null == rows) {
			DynamicObject compObj = TemplateUtil.getCompData(negBillObj, compKey);
			if (compObj != null) {
				rows = compObj.getDynamicObjectCollection("entryentity");
			} else {
				rows = new DynamicObjectCollection();
			}
			negEntryMap.put(compKey, rows);
		}
		if (null == rows || rows.size() == 0) {
			return false;
		}
		return rows.stream().anyMatch(e -> e.getString("srcentryid").equals(entryId));
	}

	/**
	 * 根据入围单生成供应商报价单
	 * 
	 * @param srcNegotiateObj
	 */
	public static void createSupQuoBill(DynamicObject srcNegotiateObj) {
		// Creates one supplier quote bill for each distinct supplier found in the entries of the
		// negotiation bill's components, messages each supplier's user, and then marks the
		// packages seen in those entries as under negotiation. supIdCompKeysMap records which
		// component keys each supplier appears in, so each quote bill only gets template rows for
		// those components. compKeyObjMap holds every loaded component for copying. Nothing is
		// created when no entry has a supplier.
		if (null == srcNegotiateObj) {
			return;
		}
		List<Object> packageIdList = new ArrayList<>();
		Set<String> supIdSet = new HashSet<>();
		List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(srcNegotiateObj);
		Map<String, DynamicObject> compKeyObjMap = new HashMap<>(4);
		Map<String, Set<String>> supIdCompKeysMap = new HashMap<>(32);
		for (String compKey : compKeyList) {
			DynamicObject compObj = TemplateUtil.getCompData(srcNegotiateObj, compKey);
			if (null == compObj) {
				continue;
			}
			DynamicObjectCollection cols = compObj.getDynamicObjectCollection("entryentity");
			for (DynamicObject col : cols) {
				DynamicObject supplier = col.getDynamicObject("supplier");
				if (null == supplier) {
					continue;
				}
				String supId = supplier.getPkValue().toString();
				supIdSet.add(supId);
				Set<String> supCompKeys = supIdCompKeysMap.get(supId);
				if (null == supCompKeys) {
					supCompKeys = new HashSet<>(4);
				}
				supCompKeys.add(compKey);
				supIdCompKeysMap.put(supId, supCompKeys);
				// 获取投标包
				DynamicObject packageObj = col.getDynamicObject("package");
				if (null != packageObj) {
					// Package ids can repeat; they are only used in an "in" filter.
					packageIdList.add(packageObj.getPkValue());
				}
			}
			compKeyObjMap.put(compKey, compObj);
		}
		if (supIdSet.size() == 0) {
			return;
		}
		for (String supId : supIdSet) {
			DynamicObject quoteBill = createQuoteBill(supId, srcNegotiateObj, compKeyObjMap, supIdCompKeysMap);
			sendPortal(quoteBill, srcNegotiateObj, supId);
		}
		// Runs only after all the quote bills have been created.
		writeBidOpenPackage(srcNegotiateObj, packageIdList);
	}

	/**
	 * The message goes to the user linked to the quote's business partner; a supplier with no such
	 * user gets no message. Turns at or above the first supplementary turn switch the title to the
	 * supplementary-quote text.
	 */
	private static void sendPortal(DynamicObject quoteBill, DynamicObject srcNegotiateObj, String supId) {
		long bizPartner = quoteBill.getLong("bizpartner");
		Object userId = SupplierUtil.getUserIdByBizPartner(bizPartner);
		if (null != userId) {
			String turns = srcNegotiateObj.getString("turns");
			String title = String.format(ResManager.loadKDString("您有待报价的报价单(%1$s),请及时进行报价。", "SrcNegotiateUtil_0", "scm-src-common"),quoteBill.getString("billno"));
			if (Integer.parseInt(turns) >= Integer.parseInt(QuoteTurnsEnums.REPLENISH01.getValue())) {
				title = String.format(ResManager.loadKDString("您有待补价的报价单(%1$s),请及时进行补价。", "SrcNegotiateUtil_1", "scm-src-common"),quoteBill.getString("billno"));
			}
			DynamicObject projectObj = srcNegotiateObj.getDynamicObject("project");
			String content = String.format(ResManager.loadKDString("项目编号：%1$s，项目名称：%2$s", "SrcNegotiateUtil_2", "scm-src-common"),projectObj.getString("billno"), projectObj.getString("bidname"));
			SendMessageUtils.sendMessage(Long.parseLong(userId.toString()), Long.parseLong(quoteBill.getPkValue().toString()), "tnd_quotebill", title, content);
		}
	}

	/**
	 * 创建供应商报价单
	 * 
	 * @param supId
	 */
	private static DynamicObject createQuoteBill(String supId, DynamicObject srcNegotiateObj, Map<String, DynamicObject> compKeyObjMap, Map<String, Set<String>> supIdCompKeysMap) {
		// Builds, saves and returns a new tnd_quotebill for one supplier. Project, org, turn, open
		// type, negotiation type, replenish type and deadline are copied from the negotiation
		// bill. The bill starts in saved status with business status processing.
		DynamicObject quoteObj = BusinessDataServiceHelper.newDynamicObject("tnd_quotebill");
		ORMUtil.setPrimaryKey(quoteObj);
		// The bill number comes from the code rule for the current org, with a date-based number
		// as the fallback when the rule yields null.
		String billNo = CodeRuleServiceHelper.getNumber("tnd_quotebill", quoteObj, String.valueOf(RequestContext.get().getOrgId()));
		quoteObj.set("billno", billNo == null ? CommonUtil.getBillnoByDate(quoteObj) : billNo);
		DynamicObject template = srcNegotiateObj.getDynamicObject("template");
		if (null != template) {
			quoteObj.set("template", template.getPkValue());
		}
		quoteObj.set("supplier", supId);
		String supType = SupplierUtil.getSupType(quoteObj);
		quoteObj.set("suppliertype", supType);
		DynamicObject bizPartner = SupplierUtil.getBizPartner(supId, supType);
		if (null != bizPartner) {
			quoteObj.set("bizpartner", bizPartner.getPkValue());
		}
		DynamicObject project = srcNegotiateObj.getDynamicObject("project");
		if (null != project) {
			quoteObj.set("project", project.getPkValue());
			DynamicObject org = project.getDynamicObject("org");
			quoteObj.set("org", org.getPkValue());
			quoteObj.set("isadd", project.getBoolean("isadd"));
		}
		quoteObj.set("turns", srcNegotiateObj.getString("turns"));
		quoteObj.set("opentype", srcNegotiateObj.getString("opentype"));
		quoteObj.set("negotiatetype", srcNegotiateObj.getString("negotiatetype"));
		quoteObj.set("replenishtype", srcNegotiateObj.getString("replenishtype"));
		// A missing deadline becomes the maximum date from SrcDateUtils.
		Date deadLine = srcNegotiateObj.getDate("deadline") == null ? SrcDateUtils.getMaxDate() : srcNegotiateObj
				.getDate("deadline");
		quoteObj.set("deadline", deadLine);
		quoteObj.set("creator", RequestContext.get().getCurrUserId());
		Date now = TimeServiceHelper.now();
		quoteObj.set("createtime", now);
		quoteObj.set("billstatus", BillStatusEnum.SAVE.getVal());
		quoteObj.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
		// Template entry rows are created only for the components that this supplier appears in.
		TemplateUtil.createTplEntryData(srcNegotiateObj, quoteObj, false, supIdCompKeysMap.get(supId));
		// Online competitive rounds produce quote bills that are already in submitted status, with
		// iscompete set.
		if (SrcNegotiatetypeEnums.ONLINE_VIE.getValue().equals(srcNegotiateObj.getString("negotiatetype"))) {
			quoteObj.set("iscompete", Boolean.TRUE);
			quoteObj.set("billstatus", BillStatusEnum.SUBMIT.getVal());
		}
		// 判断当前用户是否委托代理
		SupplierUtil.setIsPurAgent(quoteObj, SrmCommonUtil.getPkValue(project), Long.parseLong(supId));
		SupplierUtil.setSupplierUser(quoteObj, SrmCommonUtil.getPkValue(project), Long.parseLong(supId));
		// 自定义字段赋值
		TndQuoteUtil.copyDynamicObjectValue(srcNegotiateObj, quoteObj);
		
		// Components are copied only when the save returns at least one object.
		Object[] objs = SaveServiceHelper.save(new DynamicObject[] { quoteObj });
		if (objs.length > 0) {
			createCompData(quoteObj, compKeyObjMap);
		}
		return quoteObj;
	}

	/**
	 * For each component of the negotiation bill, saves a clone attached to the quote bill with
	 * origin "1", keeping only the entries that belong to this quote's supplier. Each copied entry
	 * stores the source entry id in srcentryid, takes taxrate from its tax item when present, has
	 * quotedate cleared, and gets billtype "2" and costdetail "0". The cost detail handling runs
	 * on each component's source entries and is repeated for every quote bill created.
	 */
	private static void createCompData(DynamicObject quoteObj, Map<String, DynamicObject> compKeyObjMap) {
		Object supplierId = quoteObj.get("supplier");
		if (null == supplierId) {
			return;
		}
		for (Map.Entry<String, DynamicObject> compEntry : compKeyObjMap.entrySet()) {
			DynamicObject compData = compEntry.getValue();
			String compKey = compEntry.getKey();
			DynamicObject newCompData = (DynamicObject) OrmUtils.clone(compData, false, true);
			newCompData.set("parentid", quoteObj.getPkValue());
			newCompData.set("entitykey", compKey);
			newCompData.set("origin", "1");
			newCompData.set("pentitykey", quoteObj.getDynamicObjectType().getName());
			DynamicObjectCollection newCols = newCompData.getDynamicObjectCollection("entryentity");
			newCols.clear();
			DynamicObjectCollection cols = compData.getDynamicObjectCollection("entryentity");
			for (DynamicObject col : cols) {
				DynamicObject supplier = col.getDynamicObject("supplier");
				if (null == supplier) {
					continue;
				}
				// Ids are compared as strings, so the value set from supId matches the entry
				// supplier's primary key whatever its numeric or string form.
				if (String.valueOf(supplierId).equals(supplier.getPkValue().toString())) {
					DynamicObject newCol = (DynamicObject) OrmUtils.clone(col, true, true);
					newCol.set("srcentryid", col.getPkValue());
					DynamicObject taxItem = col.getDynamicObject("taxitem");
					if (null != taxItem) {
						newCol.set("taxrate", taxItem.getBigDecimal("taxrate"));
					}
					newCol.set("quotedate", null);
					newCol.set("billtype", "2");
					newCol.set("costdetail", "0");
					newCols.add(newCol);
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { newCompData });
			PdsCostDetailUtils.handleCostDetail("src_costdetail", cols, true);
		}
	}

	/**
	 * 设置唱标包的数据
	 * 
	 * @param srcObj
	 */
	private static void writeBidOpenPackage(DynamicObject srcObj, List<Object> packageIdList) {
		// Loads the bid-open packages whose package is in the collected id list, limited to the
		// project when the bill has one. Each is flagged as negotiated, and its negotiation open
		// flag, date and user are cleared. A blank turns becomes the initial negotiation turn
		// value; any other turns is written back unchanged.
		QFilter filter = new QFilter("package", QCP.in, packageIdList);
		DynamicObject project = srcObj.getDynamicObject("project");
		if (null != project) {
			filter.and("billid", QCP.equals, project.getPkValue());
		}
		DynamicObject[] objs = BusinessDataServiceHelper.load("src_bidopenpackage", "isnegotiate,turns,isnegopen,negopendate,negopenuser",
				new QFilter[] { filter });
		for (DynamicObject obj : objs) {
			obj.set("isnegotiate", Boolean.TRUE);
			obj.set("isnegopen", null);
			obj.set("negopendate", null);
			obj.set("negopenuser", null);
			String turns = obj.getString("turns");
			if (null == turns || turns.trim().length() == 0) {
				obj.set("turns", QuoteTurnsEnums.NEGOTIATE00.getValue());
			} else {
				obj.set("turns", turns);
			}
		}
		SaveServiceHelper.save(objs);
	}

	/**
	 * 
	 * 是否为最后一轮
	 *
	 * @param projectId
	 *            项目id
	 * @param isAdd
	 * @return 结束返回true,不结束返回false
	 */
	public static boolean checkNegIsEnd(long projectId, boolean isAdd) {
		// Returns true while the project's latest negotiation round is still running. No bill, or
		// a latest bill whose quote is already open, gives false.
		QFilter filter = new QFilter("project", QCP.equals, projectId);
		DynamicObject[] negObjs = BusinessDataServiceHelper.load("src_negotiatebill",
				"id,turns,isquotebidopen,deadline,billstatus,opentype,negotiatetype", filter.toArray());
		DynamicObject lastTurnsNegBill = getLastTurnsNegBill(negObjs);
		if (null == lastTurnsNegBill) {
			return false;
		}

		boolean isquotebidopen = lastTurnsNegBill.getBoolean("isquotebidopen");
		if (isquotebidopen) {
			return false;
		}
		// 是否属于最后一轮
		Date deadline = lastTurnsNegBill.getDate("deadline");
		Date nowDate = TimeServiceHelper.now();
		String billStatus = lastTurnsNegBill.getString("billstatus");
		String negotiatetype = lastTurnsNegBill.getString("negotiatetype");
		String opentype = lastTurnsNegBill.getString("opentype");
		String turns = lastTurnsNegBill.getString("turns");
		// isPass false means something is still pending. For online or online competitive rounds
		// with opentype "1" it follows isquotebidopen, which is always false at this point, so
		// isPass is false. For other rounds it is true only when no src_quote_detailsf7 row for
		// this turn and project has entrystatus "A".
		boolean isPass = true;
		// 标准在线和在线竞价二次报价开标前判断是否开标，不用判断是否通过
		if ((StringUtils.equals(SrcNegotiatetypeEnums.ONLINE.getValue(), negotiatetype)
				|| StringUtils.equals(SrcNegotiatetypeEnums.ONLINE_VIE.getValue(), negotiatetype))
				&& StringUtils.equals("1", opentype)) {
			isPass = isquotebidopen;
		} else {
			QFilter qfilter = new QFilter("turns", QCP.equals, turns).and("entrystatus", QCP.equals, "A");
			qfilter.and("billid", QCP.equals, Long.valueOf(projectId));
			isPass = !QueryServiceHelper.exists("src_quote_detailsf7", qfilter.toArray());
		}
		// Without a deadline, the round counts as running only when isAdd is false.
		if (deadline == null) {
			return !isAdd;
		}
		// 去掉毫秒，只按秒比较
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nowDateStr = formatter.format(TimeServiceHelper.now());
		String deadlineStr = formatter.format(deadline);
		try {
			nowDate = formatter.parse(nowDateStr);
			deadline = formatter.parse(deadlineStr);
		} catch (ParseException e) {
			// 此处不用抛出异常
		}
		// With isAdd, only an audited bill with pending items counts as running. For offline
		// purchase-list or package negotiation the deadline is ignored, and a status ordered below
		// audit or pending items means running. Other types also need the current time to be
		// before the deadline. Statuses are compared by string order against the audit value.
		if (isAdd) {
			if (!isPass && BillStatusEnum.AUDIT.getVal().equals(billStatus)) {
				return true;
			}
		} else if (StringUtils.equals(SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue(), negotiatetype)
				|| StringUtils.equals(SrcNegotiatetypeEnums.OFFLINE_PACKAGE.getValue(), negotiatetype)) {
			// 线下协商,投标包
			if (billStatus.compareTo(BillStatusEnum.AUDIT.getVal()) < 0 || !isPass) {
				return true;
			}
		} else {
			if (nowDate.before(deadline) && (billStatus.compareTo(BillStatusEnum.AUDIT.getVal()) < 0 || !isPass)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断采购项目对应的竞价单投标情况
	 * 
	 * @param projectId
	 * @return
	 */
	public static boolean checkCompeteIsEnd(long projectId) {
		// 查询竞价单据是否属于投标中或者已暂停状态
		QFilter qfilter = new QFilter("id", QCP.equals, projectId);
		// True when the src_compete record with this id is bidding or paused.
		qfilter.and("bidstatus", QCP.in, Arrays.asList(SrcVieStatusEnums.BIDDING.getValue(), SrcVieStatusEnums.PAUSED.getValue()));
		return QueryServiceHelper.exists("src_compete", qfilter.toArray());
	}

	/**
	 * 协商单据被审核
	 * 
	 * @param projectId
	 * @return
	 */
	public static boolean isAudit(long projectId, String entityName) {
		// True when the record with this id in the given entity is in audited status.
		QFilter qFilter = new QFilter("id", QCP.equals, projectId).or("id", QCP.equals, Long.valueOf(projectId));
		qFilter = qFilter.and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getVal());
		return QueryServiceHelper.exists(entityName, new QFilter[] { qFilter });
	}

	/**
	 * True only when a src_decision with this id exists, its sourcing type is not negotiable, and
	 * its cfmstatus is "B".
	 */
	public static boolean checkCfmStatus(long projectId) {
		boolean flag = false;
		DynamicObject decision = QueryServiceHelper.queryOne("src_decision", "cfmstatus,srctype.isnegotiable",
				new QFilter[] { new QFilter("id", QCP.equals, projectId) });
		if (decision != null) {
			if (decision.getBoolean("srctype.isnegotiable")) {
				return flag;
			} else {
				String cfmstatus = decision.getString("cfmstatus");
				if (StringUtils.equals("B", cfmstatus)) {
					flag = true;
				}
			}
		}
		return flag;
	}

	public static boolean checkSupplierAccuracy(IFormView iFormView, DynamicObject[] objs, long parentId, boolean isCompare) {
		// Checks the rows against the compare configuration with this id; when there is no
		// configuration, every row passes. When isCompare is set, the passed rows are replaced by
		// the rows selected in the view's entry grid.
		QFilter filter = new QFilter("id", QCP.equals, parentId);
		DynamicObject compareConfig = QueryServiceHelper.queryOne("src_compare_config", "negotiaterule,topsupplier", filter.toArray());
		if (compareConfig != null) {
			if (isCompare) {
				objs = getEntryData(iFormView);
			}
			return checkDataIsPass(objs, compareConfig, isCompare);
		}
		return true;
	}

	/**
	 * Rule "1" requires each row's result (sysresult when comparing, result otherwise) to be in
	 * the configured result set. Rule "2" requires each rank to be at most topsupplier; for
	 * example, topsupplier 3 rejects a row ranked 4. Any other rule passes every row. Null rows
	 * are skipped, and the first failing row ends the check.
	 */
	private static boolean checkDataIsPass(DynamicObject[] objs, DynamicObject compareConfig, boolean isCompare) {
		boolean isPass = true;
		String negotiaterule = compareConfig.getString("negotiaterule");
		int topsupplier = compareConfig.getInt("topsupplier");
		Set<String> resultSet = PdsParameterUtils.getResultValueSet();
		for (int i = 0; i < objs.length; i++) {
			DynamicObject row = objs[i];
			if (row == null) {
				continue;
			}
			if (StringUtils.equals("1", negotiaterule)) {
				String resultField = "sysresult";
				if (!isCompare) {
					resultField = "result";
				}
				String result = row.getString(resultField);
				if (!resultSet.contains(result)) {
					isPass = false;
					break;
				}
			} else if (StringUtils.equals("2", negotiaterule)) {
				int rank = row.getInt("rank");
				if (rank > topsupplier) {
					isPass = false;
					break;
				}
			}
		}
		return isPass;
	}

	/**
	 * Returns the selected rows of the entry grid in selection order, or an empty array when the
	 * form has no such grid.
	 */
	private static DynamicObject[] getEntryData(IFormView iFormView) {
		EntryGrid entryGrid = iFormView.getControl("entryentity");
		if (null == entryGrid) {
			return new DynamicObject[0];
		}
		int[] selectRows = entryGrid.getSelectRows();
		DynamicObjectCollection entryentity = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		DynamicObject[] objs = new DynamicObject[selectRows.length];
		for (int i = 0; i < selectRows.length; i++) {
			int index = selectRows[i];
			objs[i] = entryentity.get(index);
		}
		return objs;
	}

	/**
	 * Replaces the target's collection property with clones of the source rows. The target
	 * collection is cleared first, so rows from an earlier copy do not remain.
	 */
	public static void setFJVal(DynamicObject entryInfo, DynamicObject compEntryinfo, String pro) {
		DynamicObjectCollection newFjCol = entryInfo.getDynamicObjectCollection(pro);
		newFjCol.clear();
		DynamicObjectCollection fjCols = compEntryinfo.getDynamicObjectCollection(pro);
		for (DynamicObject fjCol : fjCols) {
			DynamicObject newCol = (DynamicObject) OrmUtils.clone(fjCol, true, true);
			newFjCol.add(newCol);
		}
		entryInfo.set(pro, newFjCol);
	}

	/**
	 * 在线竞价投标，查询报价明细
	 * 
	 * @param iFormView
	 * @return
	 */
	public static Map<String, DynamicObject> queryQuote(IFormView iFormView) {
		// Maps purchase-list entry ids to the matching entries of this view's component form for
		// the parent view's project. The map is empty when there is no parent view.
		Map<String, DynamicObject> entryIdEntryMap = new HashMap<>(16);
		IFormView parentView = iFormView.getParentView();
		if (null == parentView) {
			return entryIdEntryMap;
		}
		Object[] projectIds = getProjectIds(parentView);
		String compKey = iFormView.getEntityId();
		return getComponetDataMap(compKey, projectIds, iFormView,false);
	}

	public static Object[] getProjectIds(IFormView view) {
		Object projectId = view.getModel().getDataEntity().getPkValue();
		return new Object[] { projectId };
	}

	/**
	 * Queries src_purlistf7 for entry and bill ids, then loads those component bills and fills a
	 * map keyed by entry id. The map is pre-filled in query order with null values, so its order
	 * follows the configured sort and ids with no loaded entry stay mapped to null. compKey only
	 * chooses the type that is loaded; the src_purlistf7 query itself filters compkey by the
	 * view's entity id.
	 */
	public static Map<String, DynamicObject> getComponetDataMap(String compKey, Object[] parentIds, IFormView iFormView, boolean isQueryAll) {
		DynamicObjectCollection purListF7Cols = getPurListF7Data(parentIds, iFormView, isQueryAll);
		List<Long> entryIDList = new ArrayList<>();
		List<Long> compIDList = new ArrayList<>();
		entryIDList = purListF7Cols.stream().map(obj -> obj.getLong("entryid")).collect(Collectors.toList());
		compIDList = purListF7Cols.stream().map(obj -> obj.getLong("billid")).collect(Collectors.toList());
		Map<String, DynamicObject> entryIdObjMap = new LinkedHashMap<String, DynamicObject>(entryIDList.size());
		for (Long entryId : entryIDList) {
			entryIdObjMap.put(String.valueOf(entryId), null);
		}
		DynamicObject[] objs = null;
		if (compIDList.size() > 0) {
			DynamicObject newCompObj = BusinessDataServiceHelper.newDynamicObject(compKey);
			objs = BusinessDataServiceHelper.load(compIDList.toArray(new Object[0]), newCompObj.getDynamicObjectType());
			for (DynamicObject obj : objs) {
				DynamicObjectCollection entryCols = obj.getDynamicObjectCollection("entryentity");
				for (DynamicObject entryCol : entryCols) {
					if (entryIDList.contains(entryCol.getLong("id"))) {
						String entryId = String.valueOf(entryCol.getPkValue());
						entryIdObjMap.put(entryId, entryCol);
					}
				}
			}
		}
		return entryIdObjMap;
	}

	/**
	 * 获取入围记录
	 * 
	 * @param parentIds
	 *            项目id
	 * @param iFormView
	 *            表单视图
	 * @param isQueryAll
	 *            查询所有
	 * @return
	 */
	private static DynamicObjectCollection getPurListF7Data(Object[] parentIds, IFormView iFormView, boolean isQueryAll) {
		// Starts from the extension-plugin filter for the project ids, adds this view's component
		// key, and orders the result by the orderby001 sort.
		QFilter filter = getFilter(parentIds, iFormView, isQueryAll);
		filter.and("compkey", QCP.equals, iFormView.getEntityId());
		StringBuilder selectFieldsSb = new StringBuilder();
		selectFieldsSb.append("entryid").append(',').append("billid");
		String orderBy = PdsOrderByUtils.getOrderByString("orderby001");
		return QueryServiceHelper.query("src_purlistf7", selectFieldsSb.toString(), new QFilter[] { filter }, orderBy);
	}

	/**
	 * 获取条件
	 * 
	 * @param parentIds
	 * @param iFormView
	 * @param isQueryAll
	 * @return
	 */
	private static QFilter getFilter(Object[] parentIds, IFormView iFormView, boolean isQueryAll) {
		// The plain project "in" filter is used only when the view has no parent view. With a
		// parent, the extension plugin builds the filter from the parent's entity key.
		QFilter filter = new QFilter("project", QCP.in, parentIds);
		IFormView parentView = iFormView.getParentView();
		if (null != parentView) {
			String parentEntityKey = parentView.getEntityId();
			filter = getFilter(parentIds, parentEntityKey, isQueryAll);
		}
		return filter;
	}

	/**
	 * 获取查询条件
	 * 
	 * @param parentIds
	 * @param parentEntityKey
	 * @param isQueryAll
	 * @return
	 */
	public static QFilter getFilter(Object[] parentIds, String parentEntityKey, boolean isQueryAll) {
		// Passes the ids as a set of longs, isQueryAll as the handleOk flag and the parent entity
		// key to the SrcPurlistEntryFilter extension plugins. It then logs and returns the filter
		// they leave in the context.
		ExtPluginContext context = new ExtPluginContext();
		context.setHandleIds(Arrays.asList(parentIds).stream().map(e -> PdsCommonUtils.object2Long(e)).collect(Collectors.toSet()));
		context.setHandleOk(isQueryAll);
		context.setPentitykey(parentEntityKey);
		ExtPluginFactory.executeExtplugin(SrcPurlistEntryFilter.class.getSimpleName(), context, true, SrcPurlistEntryFilter.class.getName());
		QFilter filter = context.getQfilters();
		StringBuilder msg = new StringBuilder();
		msg.append("getFilter filter:");
		msg.append(filter);
		log.info(msg.toString());
		return filter;
	}

	/**
	 * 获取报价单对象
	 * 
	 * @param billObj
	 * @return
	 */
	public static DynamicObject getNegBillObj(DynamicObject billObj, boolean isCompData) {
		// With isCompData, the object's project is used; otherwise the object itself is taken as
		// the project. A null object or a project id of 0 gives null; otherwise the latest bill
		// with no business partner is returned.
		if (null == billObj) {
			return null;
		}
		if (isCompData) {
			billObj = billObj.getDynamicObject("project");
		}
		long projectId = SrmCommonUtil.getPkValue(billObj);
		if (0L == projectId) {
			return null;
		}
		QFilter qfilter = new QFilter("project", QCP.equals, projectId);
		return getQuoteBill("src_negotiatebill", qfilter);
	}

	/**
	 * True only when all objects share one project id. An empty array gives false, because the set
	 * is then empty.
	 */
	public static boolean isSameProject(DynamicObject[] objs) {
		Set<Long> projects = new HashSet<>(16);
		for (DynamicObject obj : objs) {
			projects.add(obj.getLong("project.id"));
		}
		return projects.size() == 1;
	}

	public static boolean isVie(long projectId) {
		QFilter filter = new QFilter("project", QCP.equals, projectId);
		DynamicObject[] negObjs = BusinessDataServiceHelper.load("src_negotiatebill", "turns,negotiatetype,billstatus",
				filter.toArray());
		// No bill for the project gives false.
		DynamicObject lastTurnsNegBill = getLastTurnsNegBill(negObjs);
		if (null == lastTurnsNegBill) {
			return false;
		}
		String billStatus = lastTurnsNegBill.getString("billstatus");
		if (!Objects.equals(billStatus, BillStatusEnum.AUDIT.getVal())) {
			return false;
		}
		// Only an audited last turn of the online competitive type counts.
		return SrcNegotiatetypeEnums.ONLINE_VIE.getValue().equals(lastTurnsNegBill.getString("negotiatetype"));
	}

	/**
	 * Saves one src_quote_detailsf7 row per supplier id, carrying the bill's project, turn and
	 * negotiation type and the supplier type of the negotiation bill. Offline rounds write
	 * entrystatus "B" with the current time as the negotiation date. Online rounds write "A",
	 * which checkNegIsEnd counts as pending. Nothing is saved when there are no supplier ids.
	 */
	public static void createNegDetails(SrcNegOpenContext context) {
		if (null == context.getSupplierIds() || context.getSupplierIds().size() == 0) {
			return;
		}
		List<DynamicObject> negDetailList = new ArrayList<>(context.getSupplierIds().size());
		String supType = SupplierUtil.getSupType(context.getNegBillObj());
		for (Long supId : context.getSupplierIds()) {
			long supplierId = supId;
			DynamicObject negDetail = BusinessDataServiceHelper.newDynamicObject("src_quote_detailsf7");
			negDetail.set("billid", context.getNegBillObj().get("project"));
			negDetail.set("suppliertype", supType);
			negDetail.set("supplier", supplierId);
			negDetail.set("turns", context.getNegBillObj().get("turns"));
			negDetail.set("negotiatetype", context.getNegBillObj().get("negotiatetype"));
			if (context.isOffline()) {
				negDetail.set("entrystatus", "B");
				negDetail.set("negotiatedate", TimeServiceHelper.now());
			} else {
				negDetail.set("entrystatus", "A");
			}
			negDetailList.add(negDetail);
		}
		PdsCommonUtils.saveDynamicObjects(negDetailList);
	}
	
	/**
	 * Returns the project's latest turn, or the initial negotiation turn value when the project
	 * has no negotiation bill.
	 */
	public static String getLastTurns(long projectId) {
		QFilter qfilter = new QFilter("project", QCP.equals, projectId);
		DynamicObject[] negObjs = BusinessDataServiceHelper.load("src_negotiatebill", "turns,negotiatetype,billstatus",qfilter.toArray());
		DynamicObject lastTurnsNegBill = getLastTurnsNegBill(negObjs);
		if(null == lastTurnsNegBill) {
			return QuoteTurnsEnums.NEGOTIATE00.getValue();
		}
		return lastTurnsNegBill.getString("turns");
	}

}
