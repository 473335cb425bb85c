/*
 * Manages the forecast plan source bill form. It locks the period-quantity columns of every entry
 * row when the bill status is C, and after audit or unaudit it also unlocks them when the status
 * is A. The names of those columns come from the page cache, from the JSON field
 * datecolumnjson_tag, or from the scheme helper, in that order. New entry rows, and rows without
 * an id before exportentry, get ids taken from the t_pm_fplansrcentry sequence.
 */
package kd.scmc.pm.forecastplan.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.scmc.pm.forecastplan.business.helper.ForecastPlanSchemeHelper;
import kd.scmc.pm.forecastplan.business.helper.ForecastPlanSrcHelper;

/**
 * @描述: 预测计划源头单据表单插件.
 */
public class ForecastPlanSrcPlugin extends AbstractBillPlugIn {
	/** 审核动作 */
	private static final String AUDIT = "audit";
	/** 反审核动作 */
	private static final String UNAUDIT = "unaudit";

	/** 缓存关键字：时段列字符串 */
	private static final String CACHE_KEY_DATECOLUMN_LIST = "cache_key_datecolumn_list";

	/** 缓存关键字：必填字段 */
	private static final String CACHE_KEY_MUSTINPUT = "mustinput";

	@Override
	public void beforeBindData(EventObject e) {
		// On binding, isUn is false, so columns are only locked for status C and never unlocked.
		super.beforeBindData(e);
		// 时段数量是否可修改
		setDateQtyEnable(false);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// 按钮标识
		String operateKey = e.getOperateKey();
		// 审核、反审核按钮列表
		String[] operateKeys = new String[] { AUDIT, UNAUDIT };
		// 审核反审核时，刷新时段数量是否可修改
		if (Arrays.asList(operateKeys).contains(operateKey)) {
			// Audit and unaudit change billstatus, so the lock is reapplied with unlocking
			// allowed.
			setDateQtyEnable(true);
		}
	}

	/** 时段数量是否可修改 */
	private void setDateQtyEnable(boolean isUn) {
		String billStatus = (String) getModel().getValue("billstatus");
		/** 时段标识列表 */
		List<String> dateColumnListForCacheModel = getDateColumnListForCacheModel();
		int entryRowCount = getModel().getEntryRowCount("entryentity");
		for (int i = 0; i < entryRowCount; i++) {
			// Any other status, or A when isUn is false, leaves the columns as they are.
			if ("C".equals(billStatus)) {
				getView().setEnable(Boolean.FALSE, i, dateColumnListForCacheModel.toArray(new String[0]));
			} else if (isUn && "A".equals(billStatus)) {
				getView().setEnable(Boolean.TRUE, i, dateColumnListForCacheModel.toArray(new String[0]));
			}
		}
	}

	/** 获取缓存的时间列标识list，先从缓存取，再从模型DV获取，最后从数据库取 */
	private List<String> getDateColumnListForCacheModel() {
		List<String> dateColumnList = new ArrayList<String>(16);
		String dateColumnCache = this.getPageCache().get(CACHE_KEY_DATECOLUMN_LIST);
		if (StringUtils.isNotBlank(dateColumnCache)) {
			// A cached JSON list wins over the model and the database.
			dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnCache, String.class);
		} else {
			IDataModel model = this.getModel();
			// An empty list means the loop in setDateQtyEnable changes no columns.
			if (model == null) {
				return dateColumnList;
			}
			// 从DV取
			String dateColumnJson = (String) model.getValue("datecolumnjson_tag");
			// A list read from datecolumnjson_tag is not written to the page cache, so later calls
			// read the field again.
			if (StringUtils.isNotBlank(dateColumnJson)) {
				dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnJson, String.class);
			} else {
				DynamicObject scheme = (DynamicObject) model.getValue("forecastplanscheme");
				Date date = (Date) model.getValue("planstartdate");
				// Without both a scheme and a plan start date the columns cannot be worked out, so
				// an empty list is returned.
				if (scheme == null || date == null) {
					return dateColumnList;
				}
				// 从数据库取
				Long schemeId = (Long) scheme.getPkValue();
				dateColumnList = ForecastPlanSchemeHelper.getDateColumnList(schemeId, date);
				// Only the list fetched from the database is cached, for reuse on later calls from
				// the same page.
				this.getPageCache().put(CACHE_KEY_DATECOLUMN_LIST,
						SerializationUtils.toJsonString(dateColumnList));
			}
		}
		return dateColumnList;
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String name = e.getEntryProp().getName();
		if ("entryentity".equals(name)) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			// No rows means nothing to number.
			if (rowDataEntities == null || rowDataEntities.length < 1) {
				return;
			}
			// 新增行数量
			int addNewRowCount = rowDataEntities.length;
			// 获取单据分录ID
			long[] entryPkArray = DB.genLongIds("t_pm_fplansrcentry", addNewRowCount);
			// One id is drawn for each added row, in row order, and written straight into the row
			// entity.
			int pkIndex = 0;
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				// 回写id到新增行
				rowDataEntity.getDataEntity().set("id", entryPkArray[pkIndex++]);
			}
		}
	}

	/**
	 * 导出前处理，前台做些设置
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		if ("exportentry".equals(operateKey)) {
			// The required fields are put in the page cache under mustinput before exporting.
			this.getPageCache().put(CACHE_KEY_MUSTINPUT,
					SerializationUtils.toJsonString(ForecastPlanSrcHelper.getMustInputField()));
			DynamicObjectCollection billEntrys = getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			if (billEntrys == null || billEntrys.isEmpty()) {
				return;
			}
			// 获取单据分录ID
			long[] entryPkArray = DB.genLongIds("t_pm_fplansrcentry", billEntrys.size());
			int pkIndex = 0;
			for (DynamicObject row : billEntrys) {
				Object id = row.get("id");
				if (id == null || id.equals(0L)) {
					// 回写id到新增行
					row.set("id", entryPkArray[pkIndex++]);
				}
			}
		}
	}
}
