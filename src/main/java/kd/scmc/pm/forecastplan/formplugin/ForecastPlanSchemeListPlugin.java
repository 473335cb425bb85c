/*
 * Handles the set-default action on the forecast plan scheme list. Once exactly one row is
 * selected, every scheme currently flagged isdefault has the flag cleared, the selected scheme
 * gets it set, and all changed schemes are saved in one call before the list is refreshed.
 * Selecting several rows, or none, only shows a tip.
 */
package kd.scmc.pm.forecastplan.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @描述: 预测计划方案列表.
 */
public class ForecastPlanSchemeListPlugin extends AbstractListPlugin {
	/** 设置默认方案按钮 */
	private static final String BTN_DEFAULT = "setdefault";

	// 列表操作事件处理
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The event source is cast to FormOperate to read the operation key; other operations pass
		// through untouched.
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		if (BTN_DEFAULT.equals(operateKey)) {
			// 确认是否只选择了一条数据
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			// A null selection or anything other than exactly one row is rejected before any data
			// is loaded, so the later get(0) always reads a one-row collection.
			if (listSelectedData == null || listSelectedData.size() != 1) {
				getView().showTipNotification(
						ResManager.loadKDString("不支持批量设置默认，请重新选择数据。", "ForecastPlanSchemeListPlugin_0",
								"scmc-pm-forecast", new Object[0]));
				return;
			}
			// The primary key is cast to Long, so the scheme entity must use a long id.
			ListSelectedRow listSelectedRow = listSelectedData.get(0);
			// 设置默认
			this.setDefaultScheme((Long) listSelectedRow.getPrimaryKeyValue());
		}
	}

	/**
	 * 设置默认方案
	 * 
	 * @param selectedSchemeId 当前选中默认
	 */
	private void setDefaultScheme(Long selectedSchemeId) {
		// The entity type is only needed further down, to load the selected scheme by id.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("pm_forecastplanscheme");
		// 根据默认过滤，查询方案，可能会查到多个
		QFilter isDefaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
		// The map is keyed by primary key, and more than one scheme may carry the flag; each one
		// that is not the selection is cleared. Example: defaults {5, 9} and selected 7 give 5 and
		// 9 set to false and 7 to true, and all three are saved together.
		Map<Object, DynamicObject> defaultSchemesFromDB = BusinessDataServiceHelper
				.loadFromCache("pm_forecastplanscheme", new QFilter[] { isDefaultFilter });
		List<DynamicObject> saveSchemeList = new ArrayList<DynamicObject>(10);
		if (defaultSchemesFromDB != null && defaultSchemesFromDB.size() > 0) {
			for (Map.Entry<Object, DynamicObject> defSchemeEntryFromDB : defaultSchemesFromDB.entrySet()) {
				Long oldSchemeId = (Long) defSchemeEntryFromDB.getKey();
				DynamicObject oldDefaultScheme = defSchemeEntryFromDB.getValue();
				//选中方案已是唯一默认方案时提示并返回
				if (selectedSchemeId.equals(oldSchemeId)) {
					// If the selected scheme is already the only default, nothing is saved. Beside
					// other defaults it keeps its flag while theirs are cleared.
					if (defaultSchemesFromDB.size() > 1) {
						continue;
					}
					getView().showTipNotification(
							ResManager.loadKDString("选中行已为默认预测计划方案。", "ForecastPlanSchemeListPlugin_1",
									"scmc-pm-forecast", new Object[0]));
					return;
				}
				//设置旧默认方案为非默认方案
				oldDefaultScheme.set("isdefault", Boolean.FALSE);
				saveSchemeList.add(oldDefaultScheme);
			}
		}
		// The selected scheme is loaded separately even when it was in the map, so its flag is set
		// on this object. With defaults {5, 9} and selected 5, scheme 9 is cleared and scheme 5 is
		// saved with true.
		DynamicObject newDefaultScheme = BusinessDataServiceHelper.loadSingleFromCache(selectedSchemeId, entityType);
		//设置指定为默认
		newDefaultScheme.set("isdefault", Boolean.TRUE);
		saveSchemeList.add(newDefaultScheme);

		if (!saveSchemeList.isEmpty()) {
			SaveServiceHelper.save(saveSchemeList.toArray(new DynamicObject[0]));
		}
		// The refresh runs after the save so that the list shows the new default.
		getView().invokeOperation("refresh");
	}
}
