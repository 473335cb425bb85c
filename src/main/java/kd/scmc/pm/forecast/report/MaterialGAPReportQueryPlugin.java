/*
 * Builds a material shortage report from plan split results. The query gathers split-result entry
 * rows, sums them per plan number, material, org, type, subtype and MRP entry, and keeps subtypes
 * A, B and C. For each material that has both an A row and a C row it adds a D row, holding the
 * running balance of C minus A across the daily and weekly buckets. The rows are then optionally
 * cut to those with a negative balance, filtered by the head filters and sorted. The columns step
 * labels the day, week-summary and week columns with dates counted from the split result's start
 * date.
 */
package kd.scmc.pm.forecast.report;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.forecast.business.helper.DateHelper;
import kd.scmc.pm.forecast.business.helper.ReportGAPHelper;
import kd.scmc.pm.forecast.business.pojo.MaterialGAPDto;

public class MaterialGAPReportQueryPlugin extends AbstractReportListDataPlugin{
	private static final Log log = LogFactory.getLog(MaterialGAPReportQueryPlugin.class);
	private static final String KEY_MATERIAL = "material";
	private static final String planCalcNum = "plancalcnum";
	/**
	 * Grouping keys for the summed data set; each value named here must match an alias produced by
	 * initQueryFields.
	 */
	private static final String[] groupByFields = new String[]{planCalcNum, KEY_MATERIAL, "purorg", "type", "subtype", "mrpentryid"};
	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
		FilterInfo filterInfo = queryParam.getFilter();
		QFilter[] qFilter = getQFilter(filterInfo);
		List<QFilter> filterList = Arrays.stream(qFilter).collect(Collectors.toList());
		//分录物料、类型、子类型升序
		String orderBy ="resultentry.material,resultentry.type,resultentry.subtype";
		//汇总数据源:分解结果
		DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"pm_splitresult", initQueryFields(), filterList.toArray(new QFilter[0]), orderBy);
		GroupbyDataSet groupBy = queryDataSet.groupBy(groupByFields);
		// Sums day1..day28 and, after every seventh day, the matching
		// week7A/week14A/week21A/week28A subtotal produced by the select list.
		for (int i = 1; i < 29; i++) {
			String srcField = "day" + i;
			groupBy.sum(srcField);
			//周汇总的字段
			if(i%7 == 0){
				String srcSumField = "week"+i+"A";
				groupBy.sum(srcSumField);
			}
		}
		for (int i = 1; i < 76; i++) {
			String srcField = "week" + i;
			groupBy.sum(srcField);
		}

		DataSet finish = groupBy.finish();
		List<String> orderByList = new LinkedList<String>();

		String orderString = queryParam.getSortInfo();
		if (orderString != null) {
			// The client sort is used only if the bare field name appears in the default order
			// string; otherwise the material/type/subtype order below applies.
			String strOrder = orderString.replaceAll(" desc", "").replaceAll(" asc", "");
			if (orderBy.contains(strOrder)) {
				orderByList.add(orderString);
			}
		}
		// Keeping only A, B and C here means calculate sees no rows of other subtypes, and its D
		// rows are added afterwards by union.
		finish = finish.filter("subtype in ('A','B','C')");
		// calculate is passed a copy and closes it, so finish stays open for the unions below.
		List<DataSet> calculateList = calculate(finish.copy());
		if(calculateList.size() > 0){
			for(DataSet data:calculateList){
				finish = finish.union(data);
				if (data != null) {
					data.close();
				}
			}
		}
		boolean existsGap = filterInfo.getBoolean("exists_gap");
		if (existsGap) {
			// A row is kept when any single day or week bucket is negative.
			List<String> existsgap = new ArrayList<String>(7 * 4 + 75);
			for (int i = 1; i <= 28; i++) {
				existsgap.add("day" + i + " < 0");
			}
			for (int i = 1; i <= 75; i++) {
				existsgap.add("week" + i + " < 0");
			}
			String filter = String.join(" or ", existsgap);
			finish = finish.filter(filter);
		}

		if (orderByList.size() <= 0) {
			orderByList.add(KEY_MATERIAL);
			orderByList.add("type");
			orderByList.add("subtype");
		}

		// 以下逻辑为根据条件过滤数据源
		List<QFilter> headFilterList = queryParam.getFilter().getHeadFilters();
		StringBuilder filterSb = new StringBuilder();
		if (headFilterList != null && headFilterList.size() > 0) {
			for (QFilter headFilter : headFilterList) {
				// Each head filter is rebuilt on the entry path and rendered to text; the prefix
				// is then stripped so the expression names the flattened aliases of the grouped
				// data set.
				QFilter entryFilter = new QFilter("resultentry.".concat(headFilter.getProperty()), headFilter.getCP(), headFilter.getValue());
				if (filterSb.length() > 0) {
					filterSb.append(" and ").append(entryFilter);
				} else {
					filterSb.append(entryFilter);
				}
			}
		}

		String finalFilterString = filterSb.toString().replaceAll("resultentry.", "");
		if (finalFilterString.length() > 0) {
			finish = finish.filter(finalFilterString);
		}
		finish = finish.orderBy(orderByList.toArray(new String[]{}));
		// 释放数据源
		queryDataSet.close();
		// 将数据集进行返回到客户端显示
		return finish;
	}

	private List<DataSet> calculate(DataSet dataSet){
		// Reads the grouped rows and returns one single-row data set per matched material, each of
		// subtype D.
		DataSet finish = dataSet.copy();
		DataSet temp = dataSet.copy();
		Iterator<Row> iterator = dataSet.iterator();
		List<MaterialGAPDto> list = new ArrayList<MaterialGAPDto>();
		while (iterator.hasNext()){
			Row row = iterator.next();
			String material = row.getString(KEY_MATERIAL);
			Map<String,Row> splitMap = null;
			Map<String,Row> adjustMap = null;
			// For every outer row the whole set is scanned again through a fresh copy. A new map
			// is created on each match, so the last A row and the last C row of the material win.
			DataSet tempCopy = temp.copy();
			Iterator<Row> iterator_tmp = tempCopy.iterator();
			while (iterator_tmp.hasNext()){
				Row row_tmp = iterator_tmp.next();
				String subtype_tmp = row_tmp.getString("subtype");
				String material_tmp = row_tmp.getString(KEY_MATERIAL);
				if("A".equals(subtype_tmp) && material_tmp.equals(material)){
					splitMap = new LinkedHashMap<String, Row>();
					splitMap.put(material_tmp,row_tmp);
				}
				if("C".equals(subtype_tmp) && material_tmp.equals(material)){
					adjustMap = new LinkedHashMap<String, Row>();
					adjustMap.put(material,row_tmp);
				}
			}
			tempCopy.close();
			//将不能匹配的过滤掉
			if(splitMap == null || adjustMap == null){
				continue;
			}
			MaterialGAPDto gapDto = new MaterialGAPDto(splitMap,adjustMap,material);
			// Deduplicates by material alone, so a material keeps only its first pair even when
			// several outer rows carry it.
			if(!isExists(list,gapDto)) {
				list.add(gapDto);
			}
		}
		List<String> sqlList = new LinkedList<String>();
		Map<String,String> leftMap = new LinkedHashMap<String, String>();
		for(MaterialGAPDto materialGAPDto:list){
			leftMap.clear();
			Map<String, Row> splitMap = materialGAPDto.getSplitMap();
			Map<String, Row> adjustMap = materialGAPDto.getAdjustMap();
			Row row = adjustMap.get(materialGAPDto.getMaterial());
			StringBuilder executeSql = new StringBuilder("select ");
			if(row != null){
				// Key columns come from the C row. quoteLiteral doubles embedded quotes so the
				// text stays a valid SQL string literal.
				executeSql.append('\'').append(quoteLiteral(row.getString(planCalcNum))).append("' as plancalcnum").append(',');
				executeSql.append(row.getLong(KEY_MATERIAL)).append(" as material").append(',');
				executeSql.append(row.getLong("purorg")).append(" as purorg").append(',');
				executeSql.append('\'').append(quoteLiteral(row.getString("type"))).append("' as type").append(',');
				executeSql.append("'D' as subtype").append(',');
				executeSql.append(row.getLong("mrpentryid")).append(" as mrpentryid");
			}
			for(int i = 0;i < 28;i++){
				StringBuilder key = new StringBuilder();
				key.append("day").append(i + 1);
				Row splitRow = splitMap.get(materialGAPDto.getMaterial());
				Row adjustRow = adjustMap.get(materialGAPDto.getMaterial());
				//同时存在分解结果和调整结果
				if(splitRow != null && adjustRow != null) {
					// Day balances accumulate: dayN = C − A for that day plus the previous day's
					// balance. Example: day1 C=10, A=4 gives 6; day2 C=3, A=5 gives −2+6=4.
					// longValue drops any fraction.
					if(i>0){
						String lastValue = leftMap.get("day" + (i));
						String value = (adjustRow.getBigDecimal(key.toString()).subtract(splitRow.getBigDecimal(key.toString())).add(new BigDecimal((lastValue == null) ? "0" : lastValue)).longValue()) + "";
						leftMap.put(key.toString(), value);
						executeSql.append(", ").append(value).append(" as ").append(key);
						// On days 7, 14, 21 and 28 the week subtotal column repeats that day's
						// cumulative balance rather than a weekly sum.
						if ((i+1) % 7 == 0) {
							String weekKey = "week" + (i+1) + "A";
							String dayKey = "day" + (i+1);
							leftMap.put(weekKey, leftMap.get(dayKey));
							executeSql.append(", ").append(leftMap.get(dayKey)).append(" as ").append(weekKey);
						}
					}else {
						String value = (adjustRow.getBigDecimal(key.toString()).subtract(splitRow.getBigDecimal(key.toString())).longValue()) + "";
						leftMap.put(key.toString(), value);
						executeSql.append(", ").append(value).append(" as ").append(key);
					}
				}
			}

			for (int i = 0; i < 75; i++) {
				StringBuilder key = new StringBuilder();
				key.append("week").append(i + 1);
				Row splitRow = splitMap.get(materialGAPDto.getMaterial());
				Row adjustRow = adjustMap.get(materialGAPDto.getMaterial());
				//同时存在分解结果和调整结果
				if(splitRow != null && adjustRow != null){
					if(i > 0) {
						String lastValue = leftMap.get("week" + (i));
						String value = (adjustRow.getBigDecimal(key.toString()).subtract(splitRow.getBigDecimal(key.toString())).add(new BigDecimal((lastValue == null) ? "0" : lastValue)).longValue()) + "";
						leftMap.put(key.toString(), value);
						executeSql.append(", ").append(value).append(" as ").append(key);
					}else {
						// week1 continues the running balance from day28, and each later week adds
						// the previous week's balance, so the gap carries from the daily horizon
						// into the weekly one.
						String day28 = leftMap.get("day28");
						String value = (adjustRow.getBigDecimal(key.toString()).subtract(splitRow.getBigDecimal(key.toString())).add(new BigDecimal((day28 == null) ? "0" : day28)).longValue()) + "";
						leftMap.put(key.toString(), value);
						executeSql.append(", ").append(value).append(" as ").append(key);
					}
				}
			}
			executeSql.append(" from dual ");
			sqlList.add(executeSql.toString());
		}
		DataSet groupSource = finish;
		// The set is grouped and cut to one row so that each executeSql call evaluates its
		// constant select once.
		finish = finish.groupBy(new String[]{planCalcNum, KEY_MATERIAL}).finish();
		DataSet tempDataSet = finish.copy().top(1);
		List<DataSet> dataSetList = new ArrayList<DataSet>();
		if(sqlList.size() > 0){
			for(int i = 0;i<sqlList.size();i++){
				dataSetList.add(tempDataSet.executeSql(sqlList.get(i)));
			}
		}
		if(tempDataSet != null){
			tempDataSet.close();
		}
		if(temp != null){
			temp.close();
		}
		if(finish != null){
			finish.close();
		}
		groupSource.close();
		dataSet.close();
		return dataSetList;
	}

	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Matches on material only; the plan number is not compared.
	 */
	private boolean isExists(List<MaterialGAPDto> list, MaterialGAPDto gapDto) {
		return list.stream().anyMatch(dto -> dto.getMaterial().equals(gapDto.getMaterial()));
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		ReportQueryParam queryParam = this.getQueryParam();
		FilterInfo filterInfo = queryParam.getFilter();

		String startdate = null;
		// The start date is taken from the first split result that matches the same filters used
		// by the query.
		DynamicObject[] splitresults = BusinessDataServiceHelper.load("pm_splitresult","billno,startdate", getQFilter(filterInfo));
		if(splitresults != null && splitresults.length>0){
			startdate = splitresults[0].getString("startdate");
		}
		if(columns != null && columns.size()>0){
			for(AbstractReportColumn column:columns){
				ReportColumn reportColumn=(ReportColumn)column;
				// Freezes the identifying columns so they stay visible while the many date columns
				// scroll.
				if(planCalcNum.equals(reportColumn.getFieldKey())
						|| KEY_MATERIAL.equals(reportColumn.getFieldKey())
						|| "materialnumber".equals(reportColumn.getFieldKey())
						|| "materialname".equals(reportColumn.getFieldKey())
						|| "type".equals(reportColumn.getFieldKey())
						|| "subtype".equals(reportColumn.getFieldKey())){
					reportColumn.setFreeze(true);
				}
			}
		}
		//未查到开始日期，直接返回默认列
		if (startdate == null || "".equals(startdate)) {
			return super.getColumns(columns);
		}else{
			String datePattern = "yyyy-MM-dd";
			LocalDate localdate = LocalDate.parse(DateHelper.getDateString(DateHelper.getDateByString(startdate, datePattern),datePattern));
			List<AbstractReportColumn> columns_sum = new ArrayList<AbstractReportColumn>();
			String[] forecastDays = DateHelper.getForecastDays(DateHelper.getDateByString(startdate, datePattern), "MM-dd", "yyyy-MM-dd");
			columns = columns == null ? new ArrayList<AbstractReportColumn>(forecastDays.length) : columns;
			//根据开始日期动态生成列
			for(int i = 0;i<forecastDays.length;i++){
				if(i<28){
					StringBuilder key = new StringBuilder();
					key.append("day").append(i+1);
					//普通的动态列生成
					ReportColumn column= ReportGAPHelper.createDecimalColumn(forecastDays[i], key);
					column.setZeroShow(true);
					column.setFieldType("integer");
					columns.add(column);
					//周汇总列
					if(i>0 && (i+1)%7 == 0){
						StringBuilder sb = new StringBuilder();
						sb.append("week").append(i+1).append('A');
						ReportColumn column_sum = ReportGAPHelper.createDecimalColumn(localdate.plusDays(i-6).toString(), sb);
						column_sum.setZeroShow(true);
						column_sum.setFieldType("integer");
						columns_sum.add(column_sum);
					}
				}else{
					// The week subtotals are inserted between day28 and week1. If there are 28 or
					// fewer labels, they are never added.
					if(i == 28){
						columns.addAll(columns_sum);
					}
					StringBuilder key = new StringBuilder();
					key.append("week").append(i-27);
					//普通的动态列生成
					ReportColumn column= ReportGAPHelper.createDecimalColumn(forecastDays[i], key);
					column.setZeroShow(true);
					column.setFieldType("integer");
					columns.add(column);
				}
			}
			return super.getColumns(columns);
		}
	}

	//初始化查询字段
	private String initQueryFields(){
		StringJoiner selectListFields = new StringJoiner(",", "", "");
		selectListFields.add(planCalcNum);
		//物料编码分录
		selectListFields.add("resultentry.material as material");
		selectListFields.add("org as purorg");
		selectListFields.add("resultentry.type as type");
		selectListFields.add("resultentry.subtype as subtype");
		selectListFields.add("resultentry.mrpentryid as mrpentryid");
		//周汇总
		List<String> selectSeekSum = new ArrayList<String>(7);
		// Selects each day column and, after every seventh, an expression adding those seven days.
		// Example: week14A = resultentry.day8+…+resultentry.day14.
		for (int i = 1; i < 29; i++) {
			String srcField = "resultentry.day" + i;
			String tarField = "day" + i;
			selectListFields.add(srcField.concat(" as ").concat(tarField));

			//每7天汇总为一周
			selectSeekSum.add(srcField);
			if(i%7 == 0){
				String weekSum = String.join("+", selectSeekSum);
				selectListFields.add(weekSum.concat(" as ").concat("week"+i+"A"));
				//清理list
				selectSeekSum.clear();
			}

		}
		// Weekly buckets week1..week75 are selected unchanged.
		for (int i = 1; i < 76; i++) {
			String srcField = "resultentry.week" + i;
			String tarField = "week" + i;
			selectListFields.add(srcField.concat(" as ").concat(tarField));
		}
		return selectListFields.toString();
	}

	private QFilter[] getQFilter(FilterInfo filterInfo){
		// Adds a condition only for each filter value that is present; with neither set, the
		// returned array is empty and no condition is applied.
		List<QFilter> filters = new ArrayList<>(16);

		String plancalculateno = filterInfo.getString("plancalculateno");
		if (plancalculateno != null) {
			// The plan number is trimmed before the equality test.
			filters.add(new QFilter(planCalcNum, "=", plancalculateno.trim()));
		}

		DynamicObject materialbase = filterInfo.getDynamicObject("materialbase");
		if (materialbase != null) {
			filters.add(new QFilter("resultentry.material", "=", materialbase.get("id")));
		}
		return filters.toArray(new QFilter[]{});
	}
}
