/*
 * Writes imported rows into the source bill's entryentity grid. Rows whose id matches an existing
 * entry overwrite that entry field by field, and the unmatched rows are returned. insertBillEntry
 * appends new entries for the hasErrorEntryId rows plus every row without an id, creating them in
 * one batch. Before the importentry operation, the required-field list is serialized to JSON and
 * handed to the operation's parameters.
 */
package kd.scmc.pm.forecastplan.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.scmc.pm.forecastplan.business.helper.ForecastPlanSrcHelper;

/**
 * @描述: 预测计划源头单据导入数据插件.
 */
public class ForecastPlanSrcBillImportPlugin extends AbstractForecastPlanImportPlugin {
	/** 缓存关键字：必填字段 */
	private static final String CACHE_KEY_MUSTINPUT = "mustinput";
	/** 操作key：导入单据分录 */
	private static final String OPKEY_IMPORTENTRY = "importentry";

	/**
	 * 根据主键ID更新
	 */
	@Override
	public Map<Long, Map<String, Object>> updateBillEntryById(int idIndex, List<Object> valuekeys,
			List<List<Object>> hasIdDataList) {
		// key是id值，value是该行字段值map
		Map<Long, Map<String, Object>> entryIdAndValueList = getEntryIdAndValueList(idIndex, valuekeys, hasIdDataList);
		// 匹配上后存储id
		List<Long> matchEntryIds = new ArrayList<Long>(10);
		// 页面原有数据处理，设置已有id的值到单据分录
		int entryRowCount = getModel().getEntryRowCount("entryentity");
		// Each grid row is looked up by its entry id. Rows whose id has no imported data are left
		// unchanged.
		for (int i = 0; i < entryRowCount; i++) {
			// 页面原有id
			Long entryId = (Long) getModel().getValue("entryentity.id", i);
			Map<String, Object> oneRowMap = entryIdAndValueList.get(entryId);
			if (oneRowMap != null) {
				Set<Map.Entry<String, Object>> mapEntrys = oneRowMap.entrySet();
				for (Map.Entry<String, Object> entry : mapEntrys) {
					String key = entry.getKey();
					Object value = entry.getValue();
					getModel().setValue(key, value, i);
				}
				// Ids are collected and removed only after the loop, so the map is never changed
				// while it is being read.
				matchEntryIds.add(entryId);
			}
		}
		// 已处理的id删除掉
		matchEntryIds.forEach(matchEntryId -> entryIdAndValueList.remove(matchEntryId));
		// 未处理的id返回
		return entryIdAndValueList;
	}

	/**
	 * 插入数据到表单
	 */
	@Override
	public void insertBillEntry(int idIndex, List<Object> valuekeys, List<List<Object>> hasNoIdDataList,
			Map<Long, Map<String, Object>> hasErrorEntryId) {
		List<Map<String, Object>> allInsertValueMap = new ArrayList<Map<String, Object>>(10);
		// Rows from hasErrorEntryId come first, then the id-less rows. Example: 2 error rows and 3
		// id-less rows create 5 entries, and indices 0–1 get the error rows.
		if (hasErrorEntryId != null && hasErrorEntryId.size() > 0) {
			Collection<Map<String, Object>> values = hasErrorEntryId.values();
			for (Map<String, Object> oneRowValue : values) {
				allInsertValueMap.add(oneRowValue);
			}
		}
		// hasNoIdDataList组装为需要插入的行数据
		for (int i = 0; i < hasNoIdDataList.size(); i++) {
			List<Object> valueList = hasNoIdDataList.get(i);
			// The id column at idIndex is left out, so the new rows keep the ids the model gives
			// them.
			Map<String, Object> oneRowKeyValueMap = convertListValueToMapExcludeId(valuekeys, valueList, idIndex);
			allInsertValueMap.add(oneRowKeyValueMap);
		}
		// All setValue calls happen between beginInit and endInit, so the grid is filled as one
		// initialization step; updateView then redraws it.
		getModel().beginInit();
		// 批量插入
		int[] newEntryRowIndexs = getModel().batchCreateNewEntryRow("entryentity", allInsertValueMap.size());
		// The i-th created row index takes the i-th value map, so the order of allInsertValueMap
		// decides the row positions.
		for (int i = 0; i < newEntryRowIndexs.length; i++) {
			int newEntryRowIndex = newEntryRowIndexs[i];
			Map<String, Object> oneRowValueMap = allInsertValueMap.get(i);
			Set<Map.Entry<String, Object>> mapEntrys = oneRowValueMap.entrySet();
			for (Map.Entry<String, Object> entry : mapEntrys) {
				getModel().setValue(entry.getKey(), entry.getValue(), newEntryRowIndex);
			}
		}
		getModel().endInit();
		IFormView view = getView();
		view.updateView("entryentity");
	}

	/**
	 * 导入前处理，前台做些设置
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		if (OPKEY_IMPORTENTRY.equals(operateKey)) {
			// 必填字段处理，前端需要
			Map<String, Object> param = new HashMap<String, Object>();
			// Only importentry gets the required fields, serialized as JSON under the mustinput
			// key for the front end.
			param.put(CACHE_KEY_MUSTINPUT,
					SerializationUtils.toJsonString(ForecastPlanSrcHelper.getMustInputField()));
			op.getParameter().putAll(param);
		}
	}
}
