/*
 * Keeps a purchase-list row's quantity, purchase shares (cfmqty) and purchase ratio consistent
 * after one of them is edited. calcCfmQtyOrderRatio reads the edited field key and the row's
 * current values. It then recomputes either the ratio or the shares and writes only that one field
 * back to the model and the view. On the src_decisionchg form every field carries a "_new" suffix.
 * After a quantity edit, the project's ratio type decides whether the ratio or the shares follows.
 */
package kd.scm.src.common.extplugin.purlist;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCalculateUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcPurlistEntryEditHandler implements IExtPluginHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {

		calcCfmQtyOrderRatio(context);
	}

	/**
	 * 数量、采购份数、采购比例联动 采购份数=数量*采购比例/100; 采购比例（%）=采购份数*100/数量
	 */
	public void calcCfmQtyOrderRatio(ExtPluginContext context) {
		IFormView view = context.getView();
		DynamicObject row = context.getSourceRow();
		int rowIndex = context.getIndex();

		String fieldKey = context.getOperationKey();
		String suffix = getSuffix(view);
		String ratioType = getRatioType(view);

		DynamicObject unitObj = row.getDynamicObject("unit" + suffix);
		BigDecimal qty = row.getBigDecimal("qty" + suffix);
		BigDecimal cfmQty = row.getBigDecimal("cfmqty" + suffix);
		BigDecimal orderRatio = row.getBigDecimal("orderratio" + suffix);
		// The operation key names the edited field. Plain and suffixed keys are both accepted, so
		// the same linkage serves both forms. Any other key leaves the row untouched.
		switch (fieldKey) {
		case "qty":
		case "qty_new":
			// 采购份数模式，修改数量后更新采购比例
			if ("9".equals(ratioType)) {
				updateOrderRatio(view, rowIndex, unitObj, qty, cfmQty, orderRatio, suffix);
			} else {
				// In ratio mode ("1", which is also the default), the ratio is kept and the shares
				// are recomputed from it.
				updateCfmQty(view, rowIndex, unitObj, qty, cfmQty, orderRatio, suffix);
			}
			break;
		case "cfmqty":
		case "cfmqty_new":
			updateOrderRatio(view, rowIndex, unitObj, qty, cfmQty, orderRatio, suffix);
			break;
		case "orderratio":
		case "orderratio_new":
			updateCfmQty(view, rowIndex, unitObj, qty, cfmQty, orderRatio, suffix);
			break;
		default:
			break;
		}
	}

	private void updateOrderRatio(IFormView view, int rowIndex, DynamicObject unitObj, BigDecimal qty,
			BigDecimal cfmQty, BigDecimal orderRatio, String suffix) {

		IDataModel model = view.getModel();
		BigDecimal hundred = new BigDecimal("100");
		// Ratio = shares * 100 / qty, to two decimals with HALF_DOWN. For example, qty 200 and
		// shares 50 give 25.00. A zero or negative value in either input gives a ratio of 0, which
		// also keeps the division away from zero.
		if (cfmQty.compareTo(BigDecimal.ZERO) > 0 && qty.compareTo(BigDecimal.ZERO) > 0) {
			orderRatio = cfmQty.multiply(hundred).divide(qty, 2, RoundingMode.HALF_DOWN);
		} else {
			orderRatio = BigDecimal.ZERO;
		}
		// Writing between beginInit and endInit keeps this change from being raised as a field
		// change event. updateView is therefore needed to show the new value in that row.
		model.beginInit();
		model.setValue("orderratio" + suffix, orderRatio, rowIndex);
		model.endInit();
		view.updateView("orderratio" + suffix, rowIndex);
	}

	private void updateCfmQty(IFormView view, int rowIndex, DynamicObject unitObj, BigDecimal qty, BigDecimal cfmQty,
			BigDecimal orderRatio, String suffix) {

		IDataModel model = view.getModel();
		BigDecimal hundred = new BigDecimal("100");
		// Shares = ratio * qty / 100, then rounded to the unit's precision by setScaleByUnit. For
		// example, ratio 25 and qty 200 give 50. A non-positive ratio or qty gives 0.
		if (orderRatio.compareTo(BigDecimal.ZERO) > 0 && qty.compareTo(BigDecimal.ZERO) > 0) {
			cfmQty = PdsCalculateUtils.setScaleByUnit(unitObj, orderRatio.multiply(qty).divide(hundred));
		} else {
			cfmQty = BigDecimal.ZERO;
		}
		model.beginInit();
		model.setValue("cfmqty" + suffix, cfmQty, rowIndex);
		model.endInit();
		view.updateView("cfmqty" + suffix, rowIndex);
	}

	private String getSuffix(IFormView view) {
		return "src_decisionchg".equals(view.getEntityId()) ? "_new" : "";
	}

	/**
	 * 获取项目采购比例类型
	 * 
	 * @param view
	 * @return 1为采购比例模式，9为采购份数模式
	 */
	private String getRatioType(IFormView view) {
		DynamicObject projectObj = null;
		DynamicObject billObj = view.getModel().getDataEntity();
		// The projectf7 property is preferred over project. A bill with neither property, or with
		// an empty reference, gets "1", and so does a project without a ratiotype value.
		if (null != billObj.getDynamicObjectType().getProperty("projectf7")) {
			projectObj = billObj.getDynamicObject("projectf7");
		} else if (null != billObj.getDynamicObjectType().getProperty("project")) {
			projectObj = billObj.getDynamicObject("project");
		}
		return null == projectObj ? "1" : PdsCommonUtils.object2String(projectObj.get("ratiotype"), "1");
	}

}
