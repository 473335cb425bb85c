/*
 * Splits MRP purchase-forecast rows into per-supplier quantities over 103 columns (28 day and 75
 * week buckets) and appends them as result rows to a split-result bill. Rows are grouped by
 * purchase org, and for each group the helper loads purchase info, quota assignments, source
 * lists, open purchase orders and in-range historical orders, then walks each row. Open order
 * quantities are laid onto the columns first, in promise-date order, by assignOnOrderQtyAndFinish.
 * Any forecast left over is spread over quota suppliers by minimum bill quantity, history
 * deviation and quota rate in assignRectifyQty, then rounded up. A stop or exception inside a
 * group discards that group's results, and batchExecute inserts the rest into three tables linked
 * by shared entry ids.
 */
package kd.scmc.pm.forecast.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.pm.forecast.business.pojo.QuotaSupplierInfo;
import kd.scmc.pm.forecast.business.pojo.SplitQtyBySupplierInfo;
import kd.scmc.pm.forecast.business.pojo.SplitResultInfo;
import kd.scmc.pm.forecast.business.pojo.SupplierQtyInfo;
import kd.scmc.pm.forecast.common.consts.enums.SupplierOrigin;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 * Holds no instance state: every member is static, and the fields are constants plus the logger.
 */
public class SplitResultHelper {

	/**
	 * Constraint type value that getNormalSplitConstraint uses to pick the forecast-split
	 * constraint of an org.
	 */
	private static final String CONSTRAINTTYPE_FORECASTSPLIT = "A";
	/**
	 * Status value matched against purchase info, quotas and source lists; only records with this
	 * status are used.
	 */
	private static final String STATUS_AUDIT = "C";
	/**
	 * Midnight of the current day in the system time zone, computed afresh at each call.
	 */
	private static Date today() {
		return Date.from(LocalDateTime.of(LocalDate.now(), LocalTime.MIN).atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Field prefixes of the forecast columns; translateNumber appends a 1-based number to build
	 * names such as mrp_day1 or mrp_week75.
	 */
	private static final String DAY = "mrp_day";
	private static final String WEEK = "mrp_week";
	/**
	 * Field on an MRP row holding the material master id, used to look up the org's purchase info.
	 */
	private static final String MRP_MASTERID = "mrp_masterid";
	
	private static final Log log = LogFactory.getLog(SplitResultHelper.class);

	/**
	 * Entry point. Returns the mrp_entryid of every row that was split, or null when no group
	 * produced any result row, in which case nothing is written. fid is the split-result bill the
	 * rows are appended to, and the rows of billEntry get mrp_material set as a side effect.
	 * Groups are handled independently, so a failing group drops only its own rows while the
	 * others are still inserted together at the end.
	 */
	public static List<Long> forecastSplitResult(long fid, List<DynamicObject> billEntry) {
		final List<SplitResultInfo> splitResult = new ArrayList<>(5000);
		final List<Long> successSplitMrp = new ArrayList<>(5000);
		log.info("采购预测拆分逻辑开始...");
		// 相同组织、方式在一组批量处理
		Map<String, Collection<DynamicObject>> billEntryByOrgAndMode = divideBillEntryByOrgAndMode(billEntry);
		for (Map.Entry<String, Collection<DynamicObject>> entries : billEntryByOrgAndMode.entrySet()) {
			Map<String, Object> resultMap = queryBaseDataAndPreSplitAlgo(entries, fid);
			// A null map (a group-level stop) and an empty map (an exception in a row, already
			// written to the bill) both skip the group, discarding any of its rows that were split
			// before the stop.
			if (resultMap == null || resultMap.isEmpty()) {
				continue;
			}
			List<SplitResultInfo> splitResultInfos = (List<SplitResultInfo>) resultMap.get("splitresult");
			List<Long> splitMrpEntryIds = (List<Long>) resultMap.get("mrp_entryid");
			splitResult.addAll(splitResultInfos);
			successSplitMrp.addAll(splitMrpEntryIds);
		}
		if (splitResult.isEmpty()) {
			log.info("未生成拆分结果。");
			return null;
		}
		// All groups' rows are inserted in one call and numbered in one sequence that continues
		// from the bill's current maximum fseq.
		batchExecute(fid, splitResult);
		log.info("采购预测拆分完成...");
		return successSplitMrp;
	}

	/**
	 * Buckets rows by a key made of the purchase org id, a comma and a mode string; rows without
	 * mrp_purorg are dropped and never split. The mode part is the same literal for every row, so
	 * the groups differ only by org. asMap keeps each group's rows in their input order.
	 */
	private static Map<String, Collection<DynamicObject>> divideBillEntryByOrgAndMode(List<DynamicObject> billEntry) {
		MultiValuedMap<String, DynamicObject> map = new ArrayListValuedHashMap<>();
		for (DynamicObject entryRow : billEntry) {
			DynamicObject mrpPurOrg = entryRow.getDynamicObject("mrp_purorg");
			if (mrpPurOrg == null) {
				continue;
			}
			String purMode = "todo_delete";
			map.put(mrpPurOrg.getPkValue() + "," + purMode, entryRow);
		}
		return map.asMap();
	}

	/**
	 * 查询基础资料并且执行预处理拆分算法，并为后续异常处理提供单据id、物料id，要注意一组内拆分失败则直接结束本次拆分
	 * @param entries
	 * @param fid
	 * @return
	 */
	private static Map<String, Object> queryBaseDataAndPreSplitAlgo(Map.Entry<String, Collection<DynamicObject>> entries, long fid) {
		final Map<String, Object> resultMap = new HashMap<>();
		final List<Long> splitMrp = new ArrayList<>();
		final List<SplitResultInfo> groupSplitResult = new ArrayList<>();
		String key = entries.getKey();
		String[] keyParts = key.split(",");
		// Only the part before the comma is read; this org id drives every query below.
		Long purOrgId = Long.valueOf(keyParts[0]);

		Collection<DynamicObject> value = entries.getValue();
		// Maps each row's master id to the org's purchase info id. Rows whose master id has no
		// entry are skipped in the loop, while a null or empty map stops the whole group.
		Map<Long, Long> materialMap = getMaterial(value, purOrgId);
		if (materialMap == null || materialMap.isEmpty()) { // 如果没有对应的采购信息则跳过拆分
			log.info("当前推送的MRP数据没有对应的物料采购信息。");
			return null;
		}
		// Null when the org has no audited forecast-split constraint; then queryOnOrderPO returns
		// null, so the group has no open orders, and no supplier exclusions are applied to quotas.
		FilterBuilder splitConstraint = getNormalSplitConstraint(purOrgId);
		DynamicObject[] quotaAssign = queryQuotaColl(purOrgId, materialMap, splitConstraint);
		Map<String, Date> effectDateUnion = getEffectDateUnion(quotaAssign); // 采购订单的查询时间范围
		// Suppliers of quota entries in effect today; they bound both the source lists and the
		// historical orders queried next.
		Set<Long> supplierColl = getAllSupplierColl(quotaAssign);
		DynamicObject[] sourceListColl = querySourceListColl(purOrgId, materialMap, supplierColl);
		// An empty source list is only logged and the split goes on.
		if (sourceListColl == null || sourceListColl.length < 1) {
			log.info("未查询到货源清单。");
		}
		List<SupplierQtyInfo> onOrderQtyColl = queryOnOrderPO(splitConstraint, purOrgId);
		if (onOrderQtyColl == null || onOrderQtyColl.isEmpty()) {
			log.info("在途采购订单为空。");
		}
		// Orders of quota suppliers created inside the union of all quota date ranges; they are
		// used only to weigh suppliers in assignRectifyQty.
		List<SupplierQtyInfo> effectPO = queryEffectPO(splitConstraint, purOrgId, supplierColl, effectDateUnion);
		if (effectPO.isEmpty()) {
			log.info("有效采购订单为空。");
		}
		for (DynamicObject entryRow : value) {
			if (entryRow == null) {
				continue;
			}
			// Null when the row's master id had no matching purchase info; such rows are neither
			// split nor reported as successful.
			Long material = materialMap.get(entryRow.getLong(MRP_MASTERID));
			if (material == null) {
				continue;
			}
			// Stores the purchase info id on the row before any branch runs, so it stays set even
			// on rows whose group is later dropped.
			entryRow.set("mrp_material", material);
			// Three cases per row: open orders but no quota anywhere in the group, neither open
			// orders nor quota, or quota present. Any exception in them writes an error text onto
			// the bill and drops the group.
			try {
				// 在途订单不为空，但配额为空
				if (onOrderQtyColl != null && !onOrderQtyColl.isEmpty() && quotaAssign.length == 0) {
					// 对应物料的在途订单
					List<SupplierQtyInfo> onOrderQtyCollByMaterial = new ArrayList<>();
					// Open orders of other materials are filtered out, so the sums and the column
					// walk see only this row's material.
					for (SupplierQtyInfo supplierQtyInfo : onOrderQtyColl) {
						if (material.equals(supplierQtyInfo.getMaterial())) {
							onOrderQtyCollByMaterial.add(supplierQtyInfo);
						}
					}
					Map<String, BigDecimal> forecastSumQtyAndOnOrderSumQty = getForecastSumQtyAndOnOrderSumQty(entryRow,
							onOrderQtyCollByMaterial);
					BigDecimal forecastSumQty = forecastSumQtyAndOnOrderSumQty.get("forecastSumQty");
					BigDecimal onOrderSumQty = forecastSumQtyAndOnOrderSumQty.get("onOrderSumQty");
					// With no quota there is nowhere to put a shortfall, so a row whose open
					// orders cannot cover its whole forecast stops the group. Example: forecast
					// columns summing to 120 against open remain quantities of 100 return null.
					if (onOrderSumQty.compareTo(forecastSumQty) < 0) {
						log.info("当前物料的在途订单不满足拆分数量且无配额不进行拆分。");
						// 直接终止当前组的拆分
						return null;
					}
					// With quotaAssign empty, getSupplierByMaterial yields no suppliers, so the
					// array's rows come only from the open orders' suppliers.
					SplitQtyBySupplierInfo splitQtyBySupplierInfo = assignOnOrderQtyAndFinish(entryRow, quotaAssign, onOrderQtyCollByMaterial,
							material);
					List<SplitResultInfo> splitResultInfos = SplitResultInfo.splitResultIncludeSupplier(entryRow, splitQtyBySupplierInfo);
					// A null list means no usable supplier for the row; the whole group is
					// abandoned, not just this row.
					if (splitResultInfos == null) {
						log.info("当前物料未找到有效的供应商，无法拆分。");
						return null;
					}
					groupSplitResult.addAll(splitResultInfos);
					splitMrp.add(entryRow.getLong("mrp_entryid"));
					continue;
				}
				// 在途订单和配额都没有的情况
				if (quotaAssign.length == 0) {
					// Reached only when open orders are null or empty; without quota no supplier
					// can be chosen, so the group stops.
					log.info("在途订单和配额都为空，不进行拆分。");
					return null;
				}
				// 走到这里配额不为空
				// 对应物料的在途订单
				List<SupplierQtyInfo> onOrderQtyCollByMaterial = new ArrayList<>();
				// Quota exists for the group, though maybe not for this material; open orders are
				// optional here and only this material's are kept.
				if (onOrderQtyColl != null && !onOrderQtyColl.isEmpty()) {
					for (SupplierQtyInfo supplierQtyInfo : onOrderQtyColl) {
						if (material.equals(supplierQtyInfo.getMaterial())) {
							onOrderQtyCollByMaterial.add(supplierQtyInfo);
						}
					}
				}
				Map<String, BigDecimal> forecastSumQtyAndOnOrderSumQty = getForecastSumQtyAndOnOrderSumQty(entryRow, onOrderQtyCollByMaterial);
				BigDecimal forecastSumQty = forecastSumQtyAndOnOrderSumQty.get("forecastSumQty");
				BigDecimal onOrderSumQty = forecastSumQtyAndOnOrderSumQty.get("onOrderSumQty");
				// 在途订单满足拆分数量
				if (onOrderSumQty.compareTo(forecastSumQty) >= 0) {
					// Open orders cover the whole forecast, so the column walk alone fills the
					// array and no deviation or rounding step runs. Quota suppliers still get
					// rows, possibly all empty.
					SplitQtyBySupplierInfo splitQtyBySupplierInfo = assignOnOrderQtyAndFinish(entryRow, quotaAssign, onOrderQtyCollByMaterial,
							material);
					List<SplitResultInfo> splitResultInfos = SplitResultInfo.splitResultIncludeSupplier(entryRow, splitQtyBySupplierInfo);
					if (splitResultInfos == null) {
						log.info("当前物料未找到有效的供应商，无法拆分。");
						return null;
					}
					groupSplitResult.addAll(splitResultInfos);
					splitMrp.add(entryRow.getLong("mrp_entryid"));
					continue;
				}
				// 走到下面是配额有但在途订单不满足拆分数量
				Map<String, Date> quotaEffectDate = getQuotaEffectDate(material, quotaAssign);
				// getQuotaEffectDate only keeps entries covering today; with none the row is left
				// out silently, absent from both results and the success list, and the group goes
				// on.
				if (quotaEffectDate.isEmpty()) {
					continue;
				}
				List<SupplierQtyInfo> effectPOQtyCollByMaterial = new ArrayList<>();
				if (!effectPO.isEmpty()) {
					// Keeps this material's historical orders whose create time lies within the
					// chosen quota entry's effect and expiry dates, both ends included.
					for (SupplierQtyInfo supplierQtyInfo : effectPO) {
						if (supplierQtyInfo == null) {
							continue;
						}
						// 获取物料对应的有效采购单,且创建时间与配额表的生效日期与失效日期保持一致
						if (!(material.equals(supplierQtyInfo.getMaterial())
								&& !supplierQtyInfo.getCreateDate().after(quotaEffectDate.get("expirydate"))
								&& !supplierQtyInfo.getCreateDate().before(quotaEffectDate.get("effectdate")))) {
							continue;
						}
						effectPOQtyCollByMaterial.add(supplierQtyInfo);
					}
				}
				BigDecimal remainForeCastQty = forecastSumQty.subtract(onOrderSumQty); // 剩余需要计算的预测量
				// Open orders are laid first; the result records where that walk stopped (index
				// and lastValue), so the rectify step picks up the leftover from that column on.
				// Example: a forecast total of 120 with 100 open leaves 20 to rectify.
				SplitQtyBySupplierInfo splitQtyBySupplierInfo = assignOnOrderQtyAndFinish(entryRow, quotaAssign, onOrderQtyCollByMaterial, material);
				// 所有纠偏逻辑在这个方法内部
				assignRectifyQty(entryRow, splitQtyBySupplierInfo, remainForeCastQty, sourceListColl, effectPOQtyCollByMaterial, material);
				List<SplitResultInfo> splitResultInfos = SplitResultInfo.splitResultIncludeSupplier(entryRow, splitQtyBySupplierInfo);
				// Unlike the branches above, a null list here does not stop the group, and the row
				// still counts as split.
				if (splitResultInfos != null) {
					groupSplitResult.addAll(splitResultInfos);
				}
				splitMrp.add(entryRow.getLong("mrp_entryid"));
			} catch (Exception e) {
				// Returns the empty map, not null; the caller treats both alike and drops the
				// group, while logErrorResult leaves the error text on the bill.
				log.info("拆分异常，物料id=" + material , e);
				logErrorResult(fid, material);
				return resultMap;
			}
		}
		// Keys read back by forecastSplitResult. The lists differ in length when one row yields
		// several result rows.
		resultMap.put("mrp_entryid", splitMrp);
		resultMap.put("splitresult", groupSplitResult);
		return resultMap;
	}

	// 根据mrp中的需求组织和物料查询采购信息，以获取有效的物料
	private static Map<Long, Long> getMaterial(Collection<DynamicObject> value, Long orgId) {
		String materialEntityName = "bd_materialpurchaseinfo";
		Set<Long> masterIdSet = new HashSet<>(16);
		for (DynamicObject entryRow : value) {
			long masterId = entryRow.getLong(MRP_MASTERID);
			// Zero master ids are left out of the filter values.
			if (masterId != 0) {
				masterIdSet.add(masterId);
			}
		}
		// The org's base-data filter for purchase info; a null filter ends the group through the
		// caller's null check.
		QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(materialEntityName, orgId);
		if (qFilter == null) {
			return null;
		}
		qFilter.and("masterid", "in", masterIdSet);
		qFilter.and("status", "=", STATUS_AUDIT); // 已审核
		qFilter.and("enable", "=", "1"); // 已启用
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(materialEntityName, "id,masterid,status,enable", qFilter.toArray());
		if (dynamicObjects == null) {
			return null;
		}
		// Master id to purchase info id; when several records share a master id, the first one
		// returned wins, so the outcome follows the query's row order.
		return dynamicObjects.stream().collect(Collectors.toMap(row -> row.getLong("masterid"), row -> row.getLong("id"), (k1, k2) -> k1));
	}

	// 记录异常信息：物料id
	private static void logErrorResult(Object fid, Object materialId) {
		// Overwrites fresulttext on the bill row with this fid in the scm route, so only the last
		// failing material's message remains. The text is loaded through ResManager for
		// localization, with the material id filled into %s.
		String errorInfo = String.format(
				ResManager.loadKDString("拆分物料(物料ID=%s)时发生异常，请检查该物料的物料清单、配额分配、配额方案", "SplitResultHelper_0", "scmc-pm-forecast"),
				materialId);
		String sql = "update t_pm_splitresult set fresulttext=? where fid = ?";
		DB.update(DBRoute.of("scm"), sql, new Object[] { errorInfo, fid });
	}

	/**
	 * Returns a two-key map: forecastSumQty adds all 103 forecast columns of the row, and
	 * onOrderSumQty adds the remain quantity of each given order. Example: day columns of 10 and 5
	 * with every other column zero, and orders remaining 4 and 9, give 15 and 13, so the shortfall
	 * path is taken.
	 */
	private static Map<String, BigDecimal> getForecastSumQtyAndOnOrderSumQty(DynamicObject entryRow,
			List<SupplierQtyInfo> onOrderQtyCollByMaterial) {
		Map<String, BigDecimal> map = new HashMap<>(2);
		BigDecimal forecastSumQty = BigDecimal.ZERO;
		BigDecimal onOrderSumQty = BigDecimal.ZERO;
		for (int i = 0; i < 103; i++) { // 预测之和
			String number = translateNumber(i);
			BigDecimal forecastQty = entryRow.getBigDecimal(number);
			forecastSumQty = forecastSumQty.add(forecastQty);
		}
		for (SupplierQtyInfo supplierQtyInfo : onOrderQtyCollByMaterial) { // 对应物料在途采购订单的剩余量之和
			BigDecimal remainQty = supplierQtyInfo.getRemainQty();
			onOrderSumQty = onOrderSumQty.add(remainQty);
		}
		map.put("forecastSumQty", forecastSumQty);
		map.put("onOrderSumQty", onOrderSumQty);
		return map;
	}

	/**
	 * Appends the results to the bill in three batches that share one generated entry id per
	 * result: an entry row with keys and supplier data, a day row with the 28 day columns, and a
	 * week row with the 75 week columns. The slot positions in each Object[] must match the
	 * statements ExecuteSql returns.
	 */
	private static void batchExecute(long fid, List<SplitResultInfo> splitResult) {
		MainEntityType dt = EntityMetadataCache.getDataEntityType("pm_splitresult");
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		String sql = "select max(fseq) from t_pm_resultentry where fid=" + fid + ";";
		try (DataSet rows = DB.queryDataSet(SplitResultHelper.class.getName(), dbRoute, sql)) {
			Integer maxSeq = rows.next().getInteger(0); // 尚无结果行时为null
			// Numbering continues after the highest existing fseq: with a maximum of 7 the first
			// new row gets 8, and with no rows it starts at 1.
			int seq = (maxSeq == null ? 0 : maxSeq) + 1;
			int size = splitResult.size();

			List<Object[]> values = new ArrayList<>(size);
			String invokeExeSql = ExecuteSql.invokeInsertEntrySql();
			List<Object[]> values_d = new ArrayList<>(size);
			String invokeExeSql_d = ExecuteSql.invokeInsertDaySql();
			List<Object[]> values_w = new ArrayList<>(size);
			String invokeExeSql_w = ExecuteSql.invokeInsertWeekSql();

			// One id per result; index i ties the entry, day and week rows of result i together.
			long[] resultEntryId = DB.genLongIds("t_pm_resultentry", size);

			for (int i = 0; i < size; i++) {
				Object[] entity = new Object[13];
				Object[] entity_d = new Object[30];
				SplitResultInfo splitEntryRow = splitResult.get(i);
				entity[0] = fid;
				entity_d[0] = fid;

				entity[1] = resultEntryId[i];
				entity_d[1] = resultEntryId[i];

				entity[2] = seq + i; // fseq
				entity[3] = splitEntryRow.getMrpid(); // fmrpid
				entity[4] = splitEntryRow.getMaterial(); // 物料
				entity[5] = splitEntryRow.getUnit(); // 单位
				entity[6] = splitEntryRow.getSupplier(); // 供应商
				// A missing min package or min order quantity is stored as one.
				entity[7] = (splitEntryRow.getMinPackage() == null ? BigDecimal.ONE : splitEntryRow.getMinPackage()); // 最小包装量
				entity[8] = (splitEntryRow.getMinOrder() == null ? BigDecimal.ONE : splitEntryRow.getMinOrder()); // 最小订单量
				entity[9] = splitEntryRow.getType();
				entity[10] = splitEntryRow.getSubType();
				// Both trailing slots are written as the fixed value B for every result.
				entity[11] = "B";
				entity[12] = "B";
				values.add(entity);

				// getArray is read at positions 0 to 102, so every result must carry at least 103
				// values; null values are written as zero.
				final BigDecimal[] array = splitEntryRow.getArray();

				// Day columns 0 to 27 go to slots 2 to 29, after fid and the entry id.
				for (int j = 0; j < 28; j++) {
					entity_d[j + 2] = (array[j] == null) ? BigDecimal.ZERO : array[j];
				}
				values_d.add(entity_d);
			}

			for (int i = 0; i < size; i++) {
				Object[] entity = new Object[77];
				SplitResultInfo splitEntryRow = splitResult.get(i);
				entity[0] = fid;
				entity[1] = resultEntryId[i];

				final BigDecimal[] array = splitEntryRow.getArray();
				// Week columns 28 to 102 land in slots 2 to 76: column 28 goes to slot 2 and
				// column 102 to slot 76.
				for (int j = 28; j < 103; j++) {

					entity[j - 26] = (array[j] == null) ? BigDecimal.ZERO : array[j];
				}
				values_w.add(entity);

			}
			// Entries are inserted before the day and week rows that carry the same entry ids.
			DB.executeBatch(dbRoute, invokeExeSql, values);
			DB.executeBatch(dbRoute, invokeExeSql_d, values_d);
			DB.executeBatch(dbRoute, invokeExeSql_w, values_w);
		}
	}

	// 此处仅返回已审核、已启用的配额
	private static DynamicObject[] queryQuotaColl(Long orgId, Map<Long, Long> materialMap, FilterBuilder splitConstraint) {
		String selectProperties = "org,material,quota";
		// 过滤组织和物料
		QFilter qFilter1 = new QFilter("org", "=", orgId);
		QFilter qFilter2 = new QFilter("material", "in", materialMap.values());
		List<QFilter> supplierFilterList = new ArrayList<>();
		supplierFilterList.add(qFilter1);
		supplierFilterList.add(qFilter2);

		// 拆分方案中是否含有供应商排除项
		List<QFilter> tempFilterList = new ArrayList<>();
		// Turns each negative supplier condition of the split constraint into a positive 'in'
		// filter on the quota's nested suppliers, so that a query can find the assignments
		// containing an excluded supplier. Only supplier.name and supplier.number conditions with
		// !=, <>, not in or not like are used, and the condition's value is reused as it is.
		if (splitConstraint != null) {
			splitConstraint.getQFilters().forEach(filter -> {
				if ("supplier.name".equals(filter.getProperty())) {
					if ("!=".equals(filter.getCP()) || "<>".equals(filter.getCP()) || "not in".equals(filter.getCP())
							|| "not like".equals(filter.getCP())) {
						QFilter qFilter = new QFilter("quota.entryentity.subentryentity.supplier.name", "in", filter.getValue());
						log.info("配额方案排除 供应商ID：" + filter.getValue());
						tempFilterList.add(qFilter);
					}
				} else if ("supplier.number".equals(filter.getProperty())) {
					if ("!=".equals(filter.getCP()) || "<>".equals(filter.getCP()) || "not in".equals(filter.getCP())
							|| "not like".equals(filter.getCP())) {
						QFilter qFilter = new QFilter("quota.entryentity.subentryentity.supplier.number", "in", filter.getValue());
						log.info("配额方案排除 供应商名称：" + filter.getValue());
						tempFilterList.add(qFilter);
					}
				}
			});
		}

		// 排除含有被排除供应商的配额分配
		if (!tempFilterList.isEmpty()) {
			// Org and material filters are added so only this group's assignments are looked up,
			// and all collected filters apply together. Their ids are then excluded from the main
			// load: if assignments 11 and 12 list an excluded supplier, the final load gets id not
			// in (11, 12).
			tempFilterList.addAll(supplierFilterList);
			DynamicObject[] exceptQuotaAssign = BusinessDataServiceHelper.load("pm_quotaassign", selectProperties,
					tempFilterList.toArray(new QFilter[0]));
			List<Long> quotaAssignIdList = new ArrayList<>();
			if (exceptQuotaAssign != null) {
				for (DynamicObject quotaAssign : exceptQuotaAssign) {
					if (quotaAssign == null) {
						continue;
					}
					long quotaAssignId = quotaAssign.getLong("id");
					if (quotaAssignId == 0) {
						continue;
					}
					quotaAssignIdList.add(quotaAssignId);
				}
			}
			// When nothing matched, no id filter is added and every assignment of the org and
			// materials is loaded.
			if (!quotaAssignIdList.isEmpty()) {
				QFilter filter = new QFilter("id", "not in", quotaAssignIdList);
				supplierFilterList.add(filter);
			}
		}
		DynamicObject[] quotaAssign = BusinessDataServiceHelper.load("pm_quotaassign", selectProperties, supplierFilterList.toArray(new QFilter[0]));
		List<DynamicObject> quotaAssignList = new ArrayList<>();
		// 筛选非审核和禁用
		if (quotaAssign != null && quotaAssign.length > 0) {
			// Status and enable are checked on the referenced quota after loading rather than in
			// the query; assignments without a quota are dropped.
			for (DynamicObject dynamicObject : quotaAssign) {
				if (dynamicObject == null) {
					continue;
				}
				DynamicObject quota = dynamicObject.getDynamicObject("quota");
				if (quota == null) {
					continue;
				}
				String status = quota.getString("status");
				String enable = quota.getString("enable");
				if (STATUS_AUDIT.equals(status) && "1".equals(enable)) {
					quotaAssignList.add(dynamicObject);
				}
			}
		}
		return quotaAssignList.toArray(new DynamicObject[0]);
	}

	
	// 生成查询采购订单的生效日期和失效日期范围
	private static Map<String, Date> getEffectDateUnion(DynamicObject[] quotaAssign) {
		Map<String, Date> map = new HashMap<>();
		if (quotaAssign == null || quotaAssign.length == 0) {
			return map;
		}
		// effectdate、expirydate
		List<Date> effectList = new ArrayList<>();
		List<Date> expiryList = new ArrayList<>();
		// Covers every entry of every loaded quota, whatever its material, so the range spans all
		// materials of the group; an entry missing a date is not counted at that end.
		for (DynamicObject baseData : quotaAssign) {
			if (baseData == null) {
				continue;
			}
			DynamicObject quota = baseData.getDynamicObject("quota");
			if (quota == null) {
				continue;
			}
			DynamicObjectCollection entryEntity = quota.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				if (entry == null) {
					continue;
				}
				Date effectDate = entry.getDate("effectdate");
				Date expiryDate = entry.getDate("expirydate");
				if (effectDate != null) {
					effectList.add(effectDate);
				}
				if (expiryDate != null) {
					expiryList.add(expiryDate);
				}
			}
		}
		// 取最小生效日期与最大失效日期
		Date min = Collections.min(effectList);
		Date max = Collections.max(expiryList);
		// queryEffectPO reads the keys minDate and maxDate as its create-time bounds.
		map.put("minDate", min);
		map.put("maxDate", max);
		return map;
	}

	/**
	 * Collects distinct supplier ids of quota entries in effect today, across all materials of the
	 * group. today() is midnight, so an entry counts when its effect date is not after that moment
	 * and its expiry date not before it.
	 */
	private static Set<Long> getAllSupplierColl(DynamicObject[] quotaAssign) {
		Set<Long> supplierColl = new HashSet<>();
		if (quotaAssign == null || quotaAssign.length == 0) {
			return supplierColl;
		}
		for (DynamicObject baseData : quotaAssign) {
			if (baseData == null) {
				continue;
			}
			DynamicObject quota = baseData.getDynamicObject("quota");
			if (quota == null) {
				continue;
			}
			DynamicObjectCollection entryEntity = quota.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				if (entry == null) {
					continue;
				}
				Date effectDate = entry.getDate("effectdate");
				Date expiryDate = entry.getDate("expirydate");
				if (today().before(effectDate) || today().after(expiryDate)) {
					continue; // 不在生效期间，不取供应商
				}
				DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
				for (DynamicObject subEntry : subEntryEntity) {
					if (subEntry == null) {
						continue;
					}
					DynamicObject supplier = subEntry.getDynamicObject("supplier");
					if (supplier != null) {
						supplierColl.add((Long) supplier.getPkValue());
					}
				}
			}

		}
		return supplierColl;
	}

	/**
	 * Loads the org's source lists for the group's materials and quota suppliers with the audited
	 * status and enable flag, keeping entries in effect today; these later supply each supplier's
	 * minimum bill and package batch quantity.
	 */
	private static DynamicObject[] querySourceListColl(Long orgId, Map<Long, Long> materialMap, Set<Long> supplierColl) {
		String selectProperties = "org, number, supplier, entryentity.type, entryentity.material, entryentity.minbillbaseqty, entryentity.packagebatchqty";
		QFilter qFilter = new QFilter("org", "=", orgId);
		QFilter qFilter1 = new QFilter("entryentity.material", "in", materialMap.values());
		QFilter qFilter2 = new QFilter("supplier", "in", supplierColl);
		QFilter qFilter3 = new QFilter("entryentity.effectdate", "<=", today());
		QFilter qFilter4 = new QFilter("entryentity.expirydate", ">=", today());
		QFilter qFilter5 = new QFilter("status", "=", STATUS_AUDIT);
		QFilter qFilter6 = new QFilter("enable", "=", "1");
		return BusinessDataServiceHelper.load("pm_sourcelist", selectProperties, new QFilter[] { qFilter, qFilter1, qFilter2, qFilter3, qFilter4, qFilter5, qFilter6 });
	}

	/**
	 * Loads from cache one split constraint of the forecast-split type with the audited status for
	 * the org and turns its source-bill condition into a FilterBuilder; null when there is none or
	 * it has no condition.
	 */
	private static FilterBuilder getNormalSplitConstraint(Long purOrg) {
		String selectProperties = "org,number,name,constrainttype,sourcebill,srcbillcontion,srcbillcontion_tag";
		QFilter qFilter1 = new QFilter("org", "in", purOrg);
		QFilter qFilter2 = new QFilter("constrainttype", "=", CONSTRAINTTYPE_FORECASTSPLIT); // 预测拆分
		QFilter qFilter4 = new QFilter("status", "=", STATUS_AUDIT);
		DynamicObject splitConstraint = BusinessDataServiceHelper.loadSingleFromCache("pm_splitconstraint", selectProperties,
				new QFilter[] { qFilter1, qFilter2, qFilter4 });
		if (splitConstraint != null) {
			return convertStringToQFilter(splitConstraint);
		}
		return null;
	}

	/**
	 * The condition is stored as JSON in srcbillcontion_tag and parsed against the entity whose
	 * number is on sourcebill; buildFilter is called here so callers can read the built QFilters.
	 * Null or empty condition text gives null.
	 */
	private static FilterBuilder convertStringToQFilter(DynamicObject splitConstraint) {
		String srcBillCondition = splitConstraint.getString("srcbillcontion_tag");
		if (srcBillCondition != null) {
			String srcType = splitConstraint.getDynamicObject("sourcebill").getString("number");
			if (StringUtils.isNotEmpty(srcBillCondition)) {
				FilterCondition condition = SerializationUtils.fromJsonString(srcBillCondition, FilterCondition.class);
				FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(srcType), condition);
				fb.buildFilter();
				return fb;
			}
		}
		return null;
	}

	// 按拆分方案查询在途采购订单，没有拆分方案时不查询
	private static List<SupplierQtyInfo> queryOnOrderPO(FilterBuilder splitConstraint, Long purOrgId) {
		// Returns null, not an empty list, without a constraint; the caller's null checks then
		// treat the group as having no open orders.
		if (splitConstraint == null) {
			return null;
		}
		final List<SupplierQtyInfo> onOrderQtyColl = new ArrayList<>();
		QFilter qFilter = splitConstraint.getQFilter();
		QFilter qFilter1 = new QFilter("org", "=", purOrgId);
		QFilter qFilter3 = new QFilter("closestatus", "=", "A");
		// Together with the header and row status filters, keeps lines whose base quantity exceeds
		// their received base quantity.
		QFilter qFilter5 = new QFilter("billentry.baseqty", ">", "billentry.receivebaseqty", true);
		QFilter qFilter6 = new QFilter("billentry.rowclosestatus", "=", "A");
		QFilter qFilter7 = new QFilter("billentry.rowterminatestatus", "=", "A");
		String selectFields = "id,billno,biztime,billstatus,org,supplier,createtime,billentry.material,billentry.promisedate,billentry.baseqty,billentry.receivebaseqty";
		// Promise date first, then create time and supplier: assignOnOrderQtyAndFinish consumes
		// the orders in this order, so earlier promised lines fill earlier columns.
		String orderBys = "billentry.promisedate,createtime,supplier";
		// When the constraint yields no QFilter, the org filter is repeated in that slot.
		DynamicObjectCollection purOrderBills = QueryServiceHelper.query("pm_purorderbill", selectFields,
				new QFilter[] { qFilter == null ? qFilter1 : qFilter, qFilter1, qFilter3, qFilter5, qFilter6, qFilter7 }, orderBys);
		if (purOrderBills != null) {
			for (DynamicObject purOrderBill : purOrderBills) {
				if (purOrderBill == null) {
					continue;
				}
				// 组织SupplierQtyInfo;
				Long supplierId = purOrderBill.getLong("supplier");
				Long materialId = purOrderBill.getLong("billentry.material");
				Date createTime = purOrderBill.getDate("createtime");
				BigDecimal qty = purOrderBill.getBigDecimal("billentry.baseqty");
				BigDecimal receiveQty = purOrderBill.getBigDecimal("billentry.receivebaseqty");
				// One entry per order line; an order with several lines of a material yields
				// several entries.
				SupplierQtyInfo supplierQtyInfo = SupplierQtyInfo.acceptSupplierQtyInfo(supplierId, materialId, qty, receiveQty, createTime);
				onOrderQtyColl.add(supplierQtyInfo);
			}
		}
		return onOrderQtyColl;
	}

	// 查询配额日期范围内的有效采购订单，拆分方案中的关闭状态条件不参与过滤；用于供应商纠偏
	private static List<SupplierQtyInfo> queryEffectPO(FilterBuilder splitConstraint, Long purOrgId, Set<Long> supplierColl,
			Map<String, Date> effectDateUnion) {
		List<SupplierQtyInfo> effectPOQtyColl = new ArrayList<>();
		List<QFilter> supplierFilterList = new ArrayList<>();
		QFilter qFilter1 = new QFilter("org", "=", purOrgId);
		QFilter qFilter2 = new QFilter("supplier", "in", supplierColl);
		QFilter qFilter4 = new QFilter("createtime", ">=", effectDateUnion.get("minDate"));
		QFilter qFilter5 = new QFilter("createtime", "<=", effectDateUnion.get("maxDate"));
		supplierFilterList.add(qFilter1);
		supplierFilterList.add(qFilter2);
		supplierFilterList.add(qFilter4);
		supplierFilterList.add(qFilter5);
		if (splitConstraint != null) {
			// Constraint conditions on closestatus and billentry.rowclosestatus are dropped, so
			// closed orders inside the date range still count as history.
			List<QFilter> filterList = splitConstraint.getQFilters().stream()
					.filter(f -> !"closestatus".equals(f.getProperty()) && !"billentry.rowclosestatus".equals(f.getProperty()))
					.collect(Collectors.toList());
			if (!filterList.isEmpty()) {
				supplierFilterList.addAll(filterList);
			}
		}
		String selectFields = "id,billno,biztime,billstatus,closestatus,createtime,org,supplier,billentry.material,billentry.promisedate,billentry.baseqty,billentry.receivebaseqty,billentry.rowclosestatus,billentry.rowterminatestatus";
		DynamicObjectCollection purOrderBills = QueryServiceHelper.query("pm_purorderbill", selectFields,
				supplierFilterList.toArray(new QFilter[0]));
		for (DynamicObject purOrderBill : purOrderBills) {
			if (purOrderBill == null) {
				continue;
			}
			String closeStatus = purOrderBill.getString("closestatus");
			Long supplierId = purOrderBill.getLong("supplier");
			Long materialId = purOrderBill.getLong("billentry.material");
			Date createTime = purOrderBill.getDate("createtime");
			String rowCloseStatus = purOrderBill.getString("billentry.rowclosestatus");
			String rowTerminateStatus = purOrderBill.getString("billentry.rowterminatestatus");
			// 根据开闭状态取qty、receiveQty;
			BigDecimal qty = null;
			BigDecimal receiveQty = null;
			// Open lines count their ordered base quantity together with their received quantity;
			// a closed or terminated line counts only what was received, with zero received.
			// Example: an order of 100 closed after receiving 60 counts as qty 60 in the history
			// sums.
			if ("A".equals(closeStatus) && "A".equals(rowCloseStatus) && "A".equals(rowTerminateStatus)) {
				qty = purOrderBill.getBigDecimal("billentry.baseqty");
				receiveQty = purOrderBill.getBigDecimal("billentry.receivebaseqty");
			} else {
				qty = purOrderBill.getBigDecimal("billentry.receivebaseqty");
				receiveQty = BigDecimal.ZERO;
			}
			// 组织SupplierQtyInfo;
			SupplierQtyInfo supplierQtyInfo = SupplierQtyInfo.acceptSupplierQtyInfo(supplierId, materialId, qty, receiveQty, createTime);
			effectPOQtyColl.add(supplierQtyInfo);
		}
		return effectPOQtyColl;
	}

	/**
	 * Returns effectdate and expirydate of a quota entry of this material that covers today; when
	 * several do, the last one visited overwrites the others. The map is empty when none does,
	 * which makes the caller skip the row.
	 */
	private static Map<String, Date> getQuotaEffectDate(Long materialId, DynamicObject[] quotaAssign) {
		Map<String, Date> map = new HashMap<>();
		if (quotaAssign == null || quotaAssign.length == 0) {
			return map;
		}
		for (DynamicObject baseData : quotaAssign) {
			if (baseData == null) {
				continue;
			}
			DynamicObject material = baseData.getDynamicObject("material");
			if (material == null || materialId.compareTo((Long) material.getPkValue()) != 0) {
				continue;
			}
			DynamicObject quota = baseData.getDynamicObject("quota");
			DynamicObjectCollection entryEntity = quota.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				if (entry == null) {
					continue;
				}
				Date effectDate = entry.getDate("effectdate");
				Date expiryDate = entry.getDate("expirydate");
				if (today().before(effectDate) || today().after(expiryDate)) {
					continue; // 不在生效期间，跳过
				}
				map.put("effectdate", effectDate);
				map.put("expirydate", expiryDate);
			}
		}
		return map;
	}

	/**
	 * Maps column index 0 to 27 onto mrp_day1 to mrp_day28 and 28 to 102 onto mrp_week1 to
	 * mrp_week75. The cap makes any index past 102 read mrp_week75, which keeps the column walk's
	 * look at index 103 on an existing field. Example: 27 gives mrp_day28, 28 gives mrp_week1 and
	 * 103 gives mrp_week75.
	 */
	private static String translateNumber(int index) {
		StringBuilder number = new StringBuilder();
		if (index < 28) {
			int day = index + 1;
			return number.append(DAY).append(day).toString();
		}
		int week = index - 27;
		week = Math.min(week, 75);
		return number.append(WEEK).append(week).toString();
	}

	/**
	 * Lays the material's open order quantities onto the forecast columns, earliest orders first.
	 * Returns the array with its supplier list, the column where the walk stopped and how much of
	 * that column is already filled. Rows are quota suppliers first, then suppliers found only on
	 * open orders.
	 */
	private static SplitQtyBySupplierInfo assignOnOrderQtyAndFinish(DynamicObject entryRow, DynamicObject[] quotaAssign, List<SupplierQtyInfo> onOrderQtyColl,
			Long material) {
		List<QuotaSupplierInfo> supplierByMaterial = getSupplierByMaterial(quotaAssign, material);
		// Without open orders every quota supplier gets an empty row, and the walk is reported as
		// stopped at column 0 with nothing filled.
		if (onOrderQtyColl.isEmpty()) {
			final BigDecimal[][] arrayTemp = new BigDecimal[supplierByMaterial.size()][103];
			return SplitQtyBySupplierInfo.acceptSplitQtyBySupplierInfo(arrayTemp, supplierByMaterial, 0, BigDecimal.ZERO);
		}
		List<QuotaSupplierInfo> supplierByOnOrderPO = getSupplierByOnOrderPO(onOrderQtyColl);
		// 设置供应商来源：在途、配额、在途&配额
		setSupplierOrigin(supplierByOnOrderPO, supplierByMaterial);
		// 计算拆分的供应商，用于后续赋值，在其基础上做余量分配
		List<QuotaSupplierInfo> onOrderSplitSupplierColl = getOnOrderSplitSupplierColl(supplierByOnOrderPO, supplierByMaterial);

		// 103 columns, one per forecast field; row numbers come from getOnOrderSplitSupplierColl.
		final BigDecimal[][] array = new BigDecimal[onOrderSplitSupplierColl.size()][103];
		// forecastQty可能因为余量不满足拆分切换，因此设置两层循环，一个不断取0-103列，另一个不断轮巡onOrderQtyColl列表
		int lineIndex = 0;
		int orderIndex = 0;
		// Part of the current column already filled by the previous order's overflow; it is
		// subtracted once, when that column is processed.
		BigDecimal leftOfLastDay = BigDecimal.ZERO;

		while (lineIndex < 103 && orderIndex < onOrderQtyColl.size()) {
			BigDecimal sumQty = BigDecimal.ZERO;
			String number = translateNumber(lineIndex);
			// Uses what is left of the column after the carried overflow; when the carry exceeds
			// the column, the full column is used instead.
			BigDecimal forecastQty = entryRow.getBigDecimal(number).subtract(leftOfLastDay);
			if (entryRow.getBigDecimal(number).compareTo(leftOfLastDay) < 0) {
				forecastQty = entryRow.getBigDecimal(number);
			}
			leftOfLastDay = BigDecimal.ZERO;
			BigDecimal lineSumQty = BigDecimal.ZERO;
			// 已分配的当天预测量
			for (int i = 0; i < onOrderSplitSupplierColl.size(); i++) {
				if (array[i][lineIndex] == null) {
					continue;
				}
				lineSumQty = lineSumQty.add(array[i][lineIndex]);
			}
			if (entryRow.getBigDecimal(number).compareTo(BigDecimal.ZERO) == 0 || lineSumQty.compareTo(entryRow.getBigDecimal(number)) == 0) { // 不需要拆分的情况（补货量=0或在途采购订单量=当天补货量）
				lineIndex++;
				continue;
			}
			// Accumulates order remains from orderIndex on; the three branches below handle an
			// order that leaves the column short, fills it exactly, or overflows it.
			for (int j = orderIndex; j < onOrderQtyColl.size(); j++) {
				SupplierQtyInfo supplierQtyInfo = onOrderQtyColl.get(j);
				Long supplierId = supplierQtyInfo.getSupplier();
				BigDecimal remainQty = supplierQtyInfo.getRemainQty();
				sumQty = sumQty.add(remainQty);
				// The order fits inside the column: its whole remain goes to its supplier's cell
				// and the next order is tried on the same column. orderIndex advances only when
				// the supplier is found in the list.
				if (sumQty.compareTo(forecastQty) < 0) {
					for (QuotaSupplierInfo quotaSupplierInfo : onOrderSplitSupplierColl) {
						if (quotaSupplierInfo == null) {
							continue;
						}
						if (quotaSupplierInfo.getSupplierId().compareTo(supplierId) != 0) {
							continue;
						}
						Integer row = quotaSupplierInfo.getRow();
						if (array[row][lineIndex] != null && array[row][lineIndex].compareTo(BigDecimal.ZERO) != 0) {
							array[row][lineIndex] = array[row][lineIndex].add(remainQty);
						} else {
							array[row][lineIndex] = remainQty;
						}
						// 不用切换到下一天
						orderIndex++;
						break;
					}
				} else if (sumQty.compareTo(forecastQty) == 0) {
					// Exact fit: the column is complete, so both indexes move on and the outer
					// loop takes the next column.
					for (QuotaSupplierInfo quotaSupplierInfo : onOrderSplitSupplierColl) {
						if (quotaSupplierInfo == null) {
							continue;
						}
						if (quotaSupplierInfo.getSupplierId().compareTo(supplierId) != 0) {
							continue;
						}
						Integer row = quotaSupplierInfo.getRow();
						if (array[row][lineIndex] != null && array[row][lineIndex].compareTo(BigDecimal.ZERO) != 0) {
							array[row][lineIndex] = array[row][lineIndex].add(remainQty);
						} else {
							array[row][lineIndex] = remainQty;
						}
						orderIndex++;
						lineIndex++;
						sumQty = BigDecimal.ZERO;
						break;
					}
					break; // 直接切换到下一天
				} else if (sumQty.compareTo(forecastQty) > 0) {
					// Overflow: only the part that fits (remain minus surplus) goes to this
					// column, and the surplus runs on into later columns on the same supplier row.
					// Example: for a column of 10 with orders of 4 and then 9, the sum is 13, the
					// surplus 3, and the second supplier gets 6 here.
					BigDecimal surplusQty = sumQty.subtract(forecastQty);
					BigDecimal actualQty = remainQty.subtract(surplusQty);
					int row = 0;
					for (QuotaSupplierInfo quotaSupplierInfo : onOrderSplitSupplierColl) {
						if (quotaSupplierInfo == null) {
							continue;
						}
						if (quotaSupplierInfo.getSupplierId().compareTo(supplierId) != 0) {
							continue;
						}
						row = quotaSupplierInfo.getRow();
						if (array[row][lineIndex] != null && array[row][lineIndex].compareTo(BigDecimal.ZERO) != 0) {
							array[row][lineIndex] = actualQty.add(array[row][lineIndex]);
						} else {
							array[row][lineIndex] = actualQty;
						}
					}
					lineIndex++;
					// Next column's forecast; at lineIndex 103 the capped translateNumber still
					// names an existing field, and the while condition stops the walk.
					forecastQty = entryRow.getBigDecimal(translateNumber(lineIndex));
					// A surplus larger than a whole column takes that column outright and carries
					// on; these cells are overwritten, not added to.
					while (lineIndex <= 102 && surplusQty.compareTo(forecastQty) > 0) {
						BigDecimal nextSurplusQty = surplusQty.subtract(forecastQty);
						BigDecimal nextActualQty = surplusQty.subtract(nextSurplusQty);
						array[row][lineIndex] = nextActualQty;
						surplusQty = nextSurplusQty;
						if (++lineIndex <= 102) {
							forecastQty = entryRow.getBigDecimal(translateNumber(lineIndex));
						}
					}
					if (lineIndex > 102) { // 刚好分配到最后一天
						break;
					}
					// A surplus smaller than the column is added to it and remembered as
					// leftOfLastDay, so the next pass subtracts it. Continuing the example, a next
					// column of 5 gets 3 and leftOfLastDay becomes 3.
					if (surplusQty.compareTo(forecastQty) < 0) {
						leftOfLastDay = surplusQty;
						array[row][lineIndex] = surplusQty.add((array[row][lineIndex] == null) ? BigDecimal.ZERO : array[row][lineIndex]);
						orderIndex++;
						break;
					} else if (surplusQty.compareTo(forecastQty) == 0) {
						// A surplus equal to the column fills it exactly, so the walk goes on at
						// the next column with the next order.
						array[row][lineIndex] = surplusQty;
						lineIndex++;
						orderIndex++;
						break;
					}

				}
			}

		}
		// 循环结束要获取到总共分配了多少天，如果还有天数没分配就要拉入纠偏了
		// 记录当前天已分配的量
		BigDecimal lastValue = BigDecimal.ZERO;
		// If the walk ended inside the columns, lastValue is what all suppliers already hold in
		// that column; the rectify step subtracts it from the column's forecast. Example: stopping
		// at a column of 5 that holds 3 leaves 2 to assign there.
		if (lineIndex < 103) {
			for (int i = 0; i < onOrderSplitSupplierColl.size(); i++) {
				if (array[i][lineIndex] != null) {
					lastValue = lastValue.add(array[i][lineIndex]);
				}
			}
		}
		return SplitQtyBySupplierInfo.acceptSplitQtyBySupplierInfo(array, onOrderSplitSupplierColl, lineIndex, lastValue);
	}

	// 按最小起订量和历史偏差对剩余预测量进行纠偏分配
	private static void assignRectifyQty(DynamicObject entryRow, SplitQtyBySupplierInfo splitQtyBySupplierInfo, BigDecimal remainForeCastQty,
			DynamicObject[] sourceListColl, List<SupplierQtyInfo> effectPO, Long material) {
		BigDecimal[][] array = splitQtyBySupplierInfo.getSplitQty();
		List<QuotaSupplierInfo> onOrderSupplierColl = splitQtyBySupplierInfo.getSupplierColl();
		List<QuotaSupplierInfo> supplierColl = new ArrayList<>(); // 仅保留来源含配额的供应商
		for (QuotaSupplierInfo quotaSupplierInfo : onOrderSupplierColl) {
			if (quotaSupplierInfo == null) {
				continue;
			}
			String supplierOrigin = quotaSupplierInfo.getSupplierOrigin().getValue();
			if (supplierOrigin == null) {
				continue;
			}
			if (supplierOrigin.equals(SupplierOrigin.ONORDER_QUOTA.getValue()) || supplierOrigin.equals(SupplierOrigin.QUOTA.getValue())) {
				supplierColl.add(quotaSupplierInfo);
			}
		}
		// 根据供应商配额列表筛选货源清单
		Map<String, BigDecimal> minAndMax_minBillQty = getMinBillQtyBySourceList(sourceListColl, supplierColl, material);
		// max is the largest and min the smallest minimum bill quantity found for the quota
		// suppliers; both stay one when no matching source list entry exists.
		BigDecimal max_minBillQty = minAndMax_minBillQty.get("max");
		BigDecimal min_minBillQty = minAndMax_minBillQty.get("min");
		if (remainForeCastQty.compareTo(max_minBillQty) < 0) { // 剩余需要分配的量小于供应商的最小起订量
			// 取出最小起订量 ==最小考虑值的所有供应商
			List<QuotaSupplierInfo> minBillQtyColl = supplierColl.stream().filter(
					q -> min_minBillQty.compareTo(q.getMinBillQty() == null ? BigDecimal.ONE : q.getMinBillQty()) == 0)
					.collect(Collectors.toList());
			if (minBillQtyColl.size() == 1) { // 只有一个供应商等于最小值，则直接取该供应商分配
				// Gives the whole leftover to that supplier and returns before rounding, so its
				// cells keep any fractions.
				array = qtyLessMinBillQtyToArray(entryRow, splitQtyBySupplierInfo, minBillQtyColl.get(0));
				return;
			}
			if (minBillQtyColl.isEmpty()) { // 无供应商
				return;
			}
			// 根据历史有效采购订单计算偏差
			BigDecimal maxDeviationQty = calculateHistoryDeviation(effectPO, minBillQtyColl); // 返回要考虑的最大差值
			// Among the tied suppliers, the one whose deviation equals the largest (a null
			// deviation counts as zero) gets everything; on a further tie the first in list order
			// wins.
			List<QuotaSupplierInfo> maxDeviationQtyColl = minBillQtyColl.stream()
					.filter(m -> maxDeviationQty.compareTo(m.getDeviationQty() == null ? BigDecimal.ZERO : m.getDeviationQty()) == 0)
					.collect(Collectors.toList());
			if (maxDeviationQtyColl.isEmpty()) {
				return;
			}
			array = qtyLessMinBillQtyToArray(entryRow, splitQtyBySupplierInfo, maxDeviationQtyColl.get(0));
			array = roundingArray(array);
			// roundingArray原地修改数组，所以不用再赋值给splitQtyBySupplierInfo.splitQty
		} else {
			// 根据历史有效采购订单计算偏差，再按偏差分配
			calculateHistoryDeviation(effectPO, supplierColl);
			// Every quota supplier takes part, since the leftover reaches the largest minimum bill
			// quantity.
			assignQtyByDeviationQty(entryRow, splitQtyBySupplierInfo, supplierColl);
			// Rounds the array that assignQtyByDeviationQty filled in place; the return value is
			// not needed.
			roundingArray(array);
		}
	}

	// 获取物料在生效期内的配额供应商
	private static List<QuotaSupplierInfo> getSupplierByMaterial(DynamicObject[] quotaAssign, Long materialId) {
		// Returns the quota suppliers of this material whose quota entry covers today. row is the
		// supplier's position in the returned list, across all entries in effect, and is used as
		// the row in the split array.
		List<QuotaSupplierInfo> list = new ArrayList<>();
		if (quotaAssign == null || quotaAssign.length == 0) {
			return list;
		}
		for (DynamicObject baseData : quotaAssign) {
			if (baseData == null) {
				continue;
			}
			DynamicObject material = baseData.getDynamicObject("material");
			if (material == null || materialId.compareTo((Long) material.getPkValue()) != 0) {
				continue;
			}
			DynamicObject quota = baseData.getDynamicObject("quota");
			if (quota == null) {
				continue;
			}
			DynamicObjectCollection entryEntity = quota.getDynamicObjectCollection("entryentity");
			if (entryEntity == null) {
				continue;
			}
			for (DynamicObject entry : entryEntity) {
				if (entry == null) {
					continue;
				}
				Date effectDate = entry.getDate("effectdate");
				Date expiryDate = entry.getDate("expirydate");
				if (today().before(effectDate) || today().after(expiryDate)) {
					continue; // 不在生效期间，不取供应商
				}
				DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
				if (subEntryEntity == null) {
					continue;
				}
				for (int i = 0; i < subEntryEntity.size(); i++) {
					DynamicObject subEntry = subEntryEntity.get(i);
					if (subEntry == null) {
						continue;
					}
					DynamicObject supplier = subEntry.getDynamicObject("supplier");
					BigDecimal quotaRate = subEntry.getBigDecimal("quotarate");
					// A supplier that appears in several entries in effect gets one row for each.
					QuotaSupplierInfo quotaSupplierInfo = QuotaSupplierInfo.acceptSupplierByQuota((Long) supplier.getPkValue(), quotaRate, list.size());
					// Origin starts as QUOTA; setSupplierOrigin may later change it to
					// ONORDER_QUOTA.
					quotaSupplierInfo.setSupplierOrigin(SupplierOrigin.QUOTA);
					list.add(quotaSupplierInfo);
				}
			}
		}
		return list;
	}

	/**
	 * Distinct suppliers of the given orders in first-appearance order, which follows the
	 * promise-date order of the order query. Each gets origin ONORDER and minimum bill and package
	 * batch quantities of one; rows are assigned later. Returns null when every order is null.
	 */
	private static List<QuotaSupplierInfo> getSupplierByOnOrderPO(List<SupplierQtyInfo> onOrderQtyColl) {
		Set<Long> supplierIdColl = new LinkedHashSet<>();
		List<QuotaSupplierInfo> list = new ArrayList<>();
		for (SupplierQtyInfo onOrder : onOrderQtyColl) {
			if (onOrder == null) {
				continue;
			}
			Long supplierId = onOrder.getSupplier();
			supplierIdColl.add(supplierId);
		}
		if (supplierIdColl.isEmpty()) {
			return null;
		}
		for (Long supplierId : supplierIdColl) {
			QuotaSupplierInfo quotaSupplierInfo = new QuotaSupplierInfo();
			quotaSupplierInfo.setSupplierId(supplierId);
			quotaSupplierInfo.setSupplierOrigin(SupplierOrigin.ONORDER);
			quotaSupplierInfo.setMinBillQty(BigDecimal.ONE);
			quotaSupplierInfo.setPackageBatchQty(BigDecimal.ONE);
			list.add(quotaSupplierInfo);
		}
		return list;
	}

	/**
	 * Marks each quota supplier that also appears on an open order as ONORDER_QUOTA, editing the
	 * quota list's objects in place; the open-order objects keep ONORDER. Nothing happens without
	 * quota suppliers.
	 */
	private static void setSupplierOrigin(List<QuotaSupplierInfo> supplierByOnOrderPO, List<QuotaSupplierInfo> supplierByMaterial) {
		if (supplierByMaterial.isEmpty()) {
			return;
		}
		for (QuotaSupplierInfo orderSupplierInfo : supplierByOnOrderPO) {
			if (orderSupplierInfo == null) {
				continue;
			}
			Long orderSupplierId = orderSupplierInfo.getSupplierId();
			for (QuotaSupplierInfo quotaSupplierInfo : supplierByMaterial) {
				if (quotaSupplierInfo == null) {
					continue;
				}
				if (quotaSupplierInfo.getSupplierId().compareTo(orderSupplierId) != 0) {
					continue;
				}
				quotaSupplierInfo.setSupplierOrigin(SupplierOrigin.ONORDER_QUOTA);
			}
		}
	}

	// 合并配额供应商和在途供应商，仅在途的供应商追加到末尾并分配行号
	private static List<QuotaSupplierInfo> getOnOrderSplitSupplierColl(List<QuotaSupplierInfo> supplierByOnOrderPO,
			List<QuotaSupplierInfo> supplierByMaterial) {
		// Without quota suppliers, the open-order suppliers get rows 0 to n-1 and that same list
		// is returned.
		if (supplierByMaterial.isEmpty()) {
			for (int i = 0; i < supplierByOnOrderPO.size(); i++) {
				QuotaSupplierInfo quotaSupplierInfo = supplierByOnOrderPO.get(i);
				quotaSupplierInfo.setRow(i);
			}
			return supplierByOnOrderPO;
		}
		// Quota rows are 0 to n-1 in list order, so the last row seeds the numbering of appended
		// suppliers. Example: quota suppliers S1 at row 0 and S2 at row 1, with open orders from
		// S2 and S3, give S3 row 2, while S2 keeps its quota row.
		Integer lastRow = supplierByMaterial.get(supplierByMaterial.size() - 1).getRow();
		List<QuotaSupplierInfo> supplierInfoColl = new ArrayList<>(supplierByMaterial);
		for (QuotaSupplierInfo orderSupplierInfo : supplierByOnOrderPO) {
			if (orderSupplierInfo == null) {
				continue;
			}
			Long orderSupplierId = orderSupplierInfo.getSupplierId();
			for (int i = 0; i < supplierByMaterial.size(); i++) {
				if (supplierByMaterial.get(i).getSupplierId().compareTo(orderSupplierId) == 0) {
					break;
				}
				// 判断到末尾，如果末尾还是没有，才算新增
				if (i == supplierByMaterial.size() - 1 && supplierByMaterial.get(i).getSupplierId().compareTo(orderSupplierId) != 0) {
					orderSupplierInfo.setRow(++lastRow);
					supplierInfoColl.add(orderSupplierInfo);
				}
			}
		}
		return supplierInfoColl;
	}

	// 从货源清单获取供应商对应物料的最小起订量、包装倍量
	// 返回map<max,min>对应<最大起订量，最小起订量>
	private static Map<String, BigDecimal> getMinBillQtyBySourceList(DynamicObject[] sourceListColl, List<QuotaSupplierInfo> supplierColl, Long material) {
		// Both bounds start at one and are reset only by a matching entry of the first supplier in
		// the list; later suppliers can only widen them. Each matching entry also stores its
		// quantities on the supplier, the last match winning. Example: a first supplier at 50 and
		// a second at 20 give max 50 and min 20.
		BigDecimal maxQty = BigDecimal.ONE;
		BigDecimal minQty = BigDecimal.ONE;
		Map<String, BigDecimal> map = new HashMap<>();
		for (int i = 0; i < supplierColl.size(); i++) {
			QuotaSupplierInfo quotaSupplierInfo = supplierColl.get(i);
			if (quotaSupplierInfo == null) {
				continue;
			}
			Long supplierId = quotaSupplierInfo.getSupplierId();
			for (DynamicObject sourceList : sourceListColl) {
				if (sourceList == null || supplierId == null) {
					continue;
				}
				if (supplierId.compareTo((Long) sourceList.getDynamicObject("supplier").getPkValue()) != 0) {
					continue;
				}
				DynamicObjectCollection entryEntity = sourceList.getDynamicObjectCollection("entryentity");
				if (entryEntity == null) {
					continue;
				}
				for (DynamicObject entryRow : entryEntity) {
					if (entryRow == null) {
						continue;
					}
					String type = entryRow.getString("type");
					if (!"A".equals(type) /* 非采购 */) {
						continue;
					}
					DynamicObject entryMaterial = entryRow.getDynamicObject("material");
					if (entryMaterial == null || ((Long) entryMaterial.getPkValue()).compareTo(material) != 0) {
						continue;
					}
					BigDecimal minBillQty = entryRow.getBigDecimal("minbillbaseqty");
					if (minBillQty == null) {
						// A missing minimum bill quantity is read as one; the package batch
						// quantity is stored as found, even when null.
						minBillQty = BigDecimal.ONE;
					}
					BigDecimal packageBatchQty = entryRow.getBigDecimal("packagebatchqty");
					quotaSupplierInfo.setMinBillQty(minBillQty);
					quotaSupplierInfo.setPackageBatchQty(packageBatchQty);
					if (i == 0) { // 第一个供应商初始化最大、最小值
						maxQty = quotaSupplierInfo.getMinBillQty();
						minQty = quotaSupplierInfo.getMinBillQty();
						continue;
					}
					BigDecimal supplierMinQty = quotaSupplierInfo.getMinBillQty();
					if (maxQty.compareTo(supplierMinQty) < 0) {
						maxQty = supplierMinQty;
					}
					if (minQty.compareTo(supplierMinQty) > 0) {
						minQty = supplierMinQty;
					}
				}
			}
		}
		map.put("max", maxQty);
		map.put("min", minQty);
		return map;
	}

	// 将剩余预测量全部分配给指定供应商
	private static BigDecimal[][] qtyLessMinBillQtyToArray(DynamicObject entryRow, SplitQtyBySupplierInfo splitQtyBySupplierInfo,
			QuotaSupplierInfo minBillQtySupplier) {
		// Resumes where the column walk stopped: index is that column and lastValue what it
		// already holds.
		int index = splitQtyBySupplierInfo.getIndex();
		BigDecimal[][] array = splitQtyBySupplierInfo.getSplitQty();
		BigDecimal lastValue = splitQtyBySupplierInfo.getLastValue();
		// 当天预测量减掉lastValue就是当天需要分配的差值
		Integer rowIndex = minBillQtySupplier.getRow();
		String number = translateNumber(index);
		BigDecimal forecastQty = entryRow.getBigDecimal(number);
		// Example: a column of 5 that already holds 3 adds 2 to the chosen supplier's cell.
		BigDecimal remainQty = forecastQty.subtract(lastValue);
		if (array[rowIndex][index] == null) { // 这里也可能null，如果对应的供应商是未拆分的
			array[rowIndex][index] = remainQty;
		} else {
			array[rowIndex][index] = array[rowIndex][index].add(remainQty);
		}
		// Every later column goes whole to this supplier, overwriting its cells; other suppliers'
		// cells in these columns are left as they were.
		for (int i = index + 1; i < 103; i++) {
			String translateNum = translateNumber(i);
			BigDecimal dayForecastQty = entryRow.getBigDecimal(translateNum);
			array[rowIndex][i] = dayForecastQty;
		}
		return array;
	}

	// 历史业务数据计算差额
	private static BigDecimal calculateHistoryDeviation(List<SupplierQtyInfo> effectPO, List<QuotaSupplierInfo> minBillQtyColl) {
		// For each supplier, sums the qty of its historical orders and derives
		// positiveDeviationQty as sum × 100 ÷ quota rate, the total volume at which its history
		// would match its share; a zero rate gives zero. effectPOQty, theoryAssignQty and
		// deviationQty are stored on each supplier for assignQtyByDeviationQty.
		for (QuotaSupplierInfo quotaSupplierInfo : minBillQtyColl) {
			if (quotaSupplierInfo == null) {
				continue;
			}
			Long supplierId = quotaSupplierInfo.getSupplierId();
			List<SupplierQtyInfo> list = new ArrayList<>(); // 每次循环都重置
			for (SupplierQtyInfo supplierQtyInfo : effectPO) {
				if (supplierQtyInfo == null) {
					continue;
				}
				Long supplier = supplierQtyInfo.getSupplier();
				if (supplier.compareTo(supplierId) == 0) {
					list.add(supplierQtyInfo);
				}
			}
			BigDecimal sumQty = list.stream().map(SupplierQtyInfo::getQty).reduce(BigDecimal.ZERO, BigDecimal::add);
			quotaSupplierInfo.setEffectPOQty(sumQty);
			if (quotaSupplierInfo.getQuotaRate() != null) {
				if (BigDecimal.ZERO.compareTo(quotaSupplierInfo.getQuotaRate()) == 0) {
					quotaSupplierInfo.setPositiveDeviationQty(BigDecimal.ZERO);
					continue;
				}
				BigDecimal positiveDeviationQty = sumQty.movePointRight(2).divide(quotaSupplierInfo.getQuotaRate(), 2, RoundingMode.HALF_UP);
				quotaSupplierInfo.setPositiveDeviationQty(positiveDeviationQty);
			}
		}
		// 取正偏差量最大的供应商的正偏差量
		BigDecimal positiveDeviationQty = minBillQtyColl.stream().max(Comparator.comparing(QuotaSupplierInfo::getPositiveDeviationQty))
				.get().getPositiveDeviationQty();
		// theoryAssignQty is the largest such volume times the supplier's rate as a fraction, and
		// deviationQty is how far its history falls short of it. Example: A at rate 60 with 300
		// and B at 40 with 100 give 500.00 and 250.00; with 500, A's share of 300 has deviation 0
		// and B's share of 200 has deviation 100, so 100 is returned.
		BigDecimal maxDeviationQty = BigDecimal.ZERO;
		for (QuotaSupplierInfo quotaSupplierInfo : minBillQtyColl) {
			if (quotaSupplierInfo == null) {
				continue;
			}
			BigDecimal theoryAssignQty = positiveDeviationQty.multiply(quotaSupplierInfo.getQuotaRate().movePointLeft(2));
			BigDecimal effectPOQty = quotaSupplierInfo.getEffectPOQty();
			BigDecimal deviationQty = theoryAssignQty.subtract(effectPOQty);
			quotaSupplierInfo.setTheoryAssignQty(theoryAssignQty);
			quotaSupplierInfo.setDeviationQty(deviationQty);
			// The first list element seeds the maximum, so a list whose deviations are all
			// negative still returns the largest of them.
			if (quotaSupplierInfo == minBillQtyColl.get(0)) {
				maxDeviationQty = deviationQty;
				continue;
			}
			if (maxDeviationQty.compareTo(deviationQty) < 0) {
				maxDeviationQty = deviationQty;
			}
		}
		return maxDeviationQty;
	}

	// 向上取整，并将取整多出的量从最后一天起依次扣回
	private static BigDecimal[][] roundingArray(BigDecimal[][] data) {
		// Edits data in place and returns the same array. Each supplier row is rounded up to whole
		// numbers, and the amount added by rounding is taken back from the row's last columns.
		if (data == null || data.length == 0) {
			return data;
		}
		// 初始化供应商数量
		int supplierNum = data.length;
		// 一共103天
		int dataSize = data[0].length;
		// 若一共0天
		if (dataSize == 0) {
			return data;
		}
		// 初始化保留位数
		int scale = 0;
		for (int i = 0; i < supplierNum; i++) {
			// 初始化差值
			BigDecimal offset = BigDecimal.ZERO;
			// Null cells become zero here, so every cell is non-null for the backward pass.
			for (int j = 0; j < dataSize; j++) {
				BigDecimal origin = data[i][j];
				if (origin == null) {
					data[i][j] = BigDecimal.ZERO;
				} else {
					BigDecimal target = origin.setScale(scale, RoundingMode.UP);
					offset = offset.add(target.subtract(origin));
					data[i][j] = target;
				}
			}
			if (BigDecimal.ZERO.compareTo(offset) != 0) {
				// 还原最后的值
				for (int j = dataSize - 1; j >= 0; j--) {
					// Walks back from the last column: a cell smaller than the remaining offset is
					// zeroed and its value taken off the offset, and the first cell large enough
					// absorbs the rest, rounded up again. Example: [1.2, 2.3] becomes [2, 3] with
					// an offset of 1.5, and the last cell 3 − 1.5 = 1.5 rounds to 2, giving [2,
					// 2].
					BigDecimal target = data[i][j].setScale(scale, RoundingMode.UP);
					if (offset.compareTo(target) <= 0) {
						data[i][j] = target.subtract(offset).setScale(scale, RoundingMode.UP);
						break;
					} else {
						offset = offset.subtract(target);
						data[i][j] = BigDecimal.ZERO;
					}
				}
			}
		}
		return data;
	}

	/**
	 * Spreads the material's leftover over quota suppliers from the column where the column walk
	 * stopped, first by deviation and then by quota rate as a percentage, adding to what the walk
	 * left in that column.
	 */
	private static void assignQtyByDeviationQty(DynamicObject entryRow, SplitQtyBySupplierInfo splitQtyBySupplierInfo,
			List<QuotaSupplierInfo> quotaSupplierColl) {
		int index = splitQtyBySupplierInfo.getIndex();
		BigDecimal[][] array = splitQtyBySupplierInfo.getSplitQty();
		BigDecimal lastValue = splitQtyBySupplierInfo.getLastValue();
		if (lastValue == null) {
			lastValue = BigDecimal.ZERO;
		}
		// Reads the deviationQty values stored by calculateHistoryDeviation, which must run first.
		BigDecimal sumDeviationQty = quotaSupplierColl.stream().map(QuotaSupplierInfo::getDeviationQty).reduce(BigDecimal.ZERO, BigDecimal::add);
		// 差异总和为0，按照供应商的配额比例进行分配
		if (sumDeviationQty.compareTo(BigDecimal.ZERO) == 0) {
			// No deviation to make up: the resume column less lastValue, and every later column,
			// are split by quota rate as a percentage. Example: a column of 10 at rates 60 and 40
			// gives 6 and 4.
			for (int i = index; i < 103; i++) {
				String translateNum = translateNumber(i);
				BigDecimal dayForecastQty = entryRow.getBigDecimal(translateNum);
				// 按照配额比例分配
				if (lastValue.compareTo(BigDecimal.ZERO) > 0) {
					dayForecastQty = dayForecastQty.subtract(lastValue);
					lastValue = BigDecimal.ZERO;
				}
				for (QuotaSupplierInfo quotaSupplierInfo : quotaSupplierColl) {
					if (quotaSupplierInfo == null) {
						continue;
					}
					BigDecimal assignQtyByQuotaRate = dayForecastQty
							.multiply(quotaSupplierInfo.getQuotaRate().multiply(BigDecimal.valueOf(0.01)));
					array[quotaSupplierInfo.getRow()][i] = assignQtyByQuotaRate
							.add((array[quotaSupplierInfo.getRow()][i] == null) ? BigDecimal.ZERO : array[quotaSupplierInfo.getRow()][i]);
				}
			}
			return;
		}
		// 按差额大小计算各供应商的分配比例
		BigDecimal sumDeviationQtyRate = BigDecimal.ZERO;
		for (QuotaSupplierInfo quotaSupplierInfo : quotaSupplierColl) { // 比例保持4位小数
			// Example: deviations of 1 and 2 give 0.3333 for the first and 1 − 0.3333 = 0.6667 for
			// the last.
			if (quotaSupplierInfo == quotaSupplierColl.get(quotaSupplierColl.size() - 1)) {
				BigDecimal deviationQtyRate = BigDecimal.ONE.subtract(sumDeviationQtyRate); // 扣减前面的比例例算，不然不够1
				quotaSupplierInfo.setDeviationQtyRate(deviationQtyRate);
				continue;
			}
			BigDecimal deviationQtyRate = quotaSupplierInfo.getDeviationQty().divide(sumDeviationQty, 4, RoundingMode.HALF_UP);
			quotaSupplierInfo.setDeviationQtyRate(deviationQtyRate);
			sumDeviationQtyRate = sumDeviationQtyRate.add(deviationQtyRate);
		}
		String number = translateNumber(index);
		BigDecimal forecastQty = entryRow.getBigDecimal(number);
		if (forecastQty == null) {
			forecastQty = BigDecimal.ZERO;
		}
		// What is still open in the resume column; comparing it with the total deviation selects
		// one of the three cases below.
		BigDecimal remainQty = forecastQty.subtract(lastValue);
		// Deviation outweighs the column: the column's remainder and then whole columns are split
		// by deviation rate until the deviation left is smaller than a column; that column gets
		// the rest by deviation rate and its remainder by quota rate. Example: with deviations 0
		// and 10, rates 60 and 40 and columns 4, 5 and 8, B gets 4 and 5, then 1 in the third
		// column, whose remaining 7 splits into 4.2 and 2.8.
		if (remainQty.compareTo(sumDeviationQty) < 0) {
			for (QuotaSupplierInfo quotaSupplierInfo : quotaSupplierColl) {
				if (quotaSupplierInfo == null) {
					continue;
				}
				BigDecimal assignQtyByDeviationRate = remainQty.multiply(quotaSupplierInfo.getDeviationQtyRate());
				if (array[quotaSupplierInfo.getRow()][index] == null || array[quotaSupplierInfo.getRow()][index].compareTo(BigDecimal.ZERO) == 0) {
					array[quotaSupplierInfo.getRow()][index] = assignQtyByDeviationRate;
				} else {
					array[quotaSupplierInfo.getRow()][index] = array[quotaSupplierInfo.getRow()][index].add(assignQtyByDeviationRate);
				}
			}
			BigDecimal lastDeviationQty = sumDeviationQty.subtract(remainQty);
			index++;
			// 差异额大于当天预测量，继续下一天，直到分配完成
			String nextNumber = translateNumber(index);
			BigDecimal nextForecastQty = entryRow.getBigDecimal(nextNumber);
			// 差额比例分配
			while (index < 103 && lastDeviationQty.compareTo(nextForecastQty) >= 0) {
				for (QuotaSupplierInfo quotaSupplierInfo : quotaSupplierColl) {
					if (quotaSupplierInfo == null) {
						continue;
					}
					BigDecimal assignQtyByDeviationRate = nextForecastQty.multiply(quotaSupplierInfo.getDeviationQtyRate());
					if (array[quotaSupplierInfo.getRow()][index] == null || array[quotaSupplierInfo.getRow()][index].compareTo(BigDecimal.ZERO) == 0) {
						array[quotaSupplierInfo.getRow()][index] = assignQtyByDeviationRate;
					} else {
						array[quotaSupplierInfo.getRow()][index] = array[quotaSupplierInfo.getRow()][index].add(assignQtyByDeviationRate);
					}
				}
				lastDeviationQty = lastDeviationQty.subtract(nextForecastQty);
				index++;
				if (index < 103) {
					nextForecastQty = entryRow.getBigDecimal(translateNumber(index));
				}
			}
			// 循环结束，该天分配剩余差额，之后每日按照配额比例分配
			if (index < 103 ) {
				for (QuotaSupplierInfo quotaSupplierInfo : quotaSupplierColl) {
					if (quotaSupplierInfo == null) {
						continue;
					}
					BigDecimal assignQtyByDeviationRate = lastDeviationQty.multiply(quotaSupplierInfo.getDeviationQtyRate());
					if (array[quotaSupplierInfo.getRow()][index] == null
							|| array[quotaSupplierInfo.getRow()][index].compareTo(BigDecimal.ZERO) == 0) {
						array[quotaSupplierInfo.getRow()][index] = assignQtyByDeviationRate;
					} else {
						array[quotaSupplierInfo.getRow()][index] = array[quotaSupplierInfo.getRow()][index].add(assignQtyByDeviationRate);
					}
				}
				// 计算该天已分配的量
				BigDecimal lastRemainQty = BigDecimal.ZERO;
				// Sums what these suppliers now hold in this column, so the quota split below
				// covers only the rest of the column.
				for (QuotaSupplierInfo quotaSupplierInfo : quotaSupplierColl) {
					if (quotaSupplierInfo == null || array[quotaSupplierInfo.getRow()][index] == null) {
						continue;
					}
					lastRemainQty = lastRemainQty.add(array[quotaSupplierInfo.getRow()][index]);
				}
				for (int i = index; i < 103; i++) {
					BigDecimal dayForecastQty;
					// 该天的预测量需减掉该天已分配的量
					if (i == index) {
						if (nextForecastQty.compareTo(BigDecimal.ZERO) > 0 && lastRemainQty.compareTo(BigDecimal.ZERO) > 0) {
							dayForecastQty = nextForecastQty.subtract(lastRemainQty);
						} else {
							dayForecastQty = nextForecastQty;
						}
					} else {
						String translateNum = translateNumber(i);
						dayForecastQty = entryRow.getBigDecimal(translateNum);
					}
					// 按照配额比例分配
					for (QuotaSupplierInfo quotaSupplierInfo : quotaSupplierColl) {
						if (quotaSupplierInfo == null) {
							continue;
						}
						BigDecimal assignQtyByQuotaRate = dayForecastQty
								.multiply(quotaSupplierInfo.getQuotaRate().multiply(BigDecimal.valueOf(0.01)));
						// Later columns are overwritten with their quota share; only the column
						// shared with the deviation split is added to.
						if (i > index) {
							array[quotaSupplierInfo.getRow()][i] = assignQtyByQuotaRate;
						} else {
							array[quotaSupplierInfo.getRow()][i] = array[quotaSupplierInfo.getRow()][i].add(assignQtyByQuotaRate);
						}
					}
				}
			}
		} else if (remainQty.compareTo(sumDeviationQty) == 0) {
			// The column's remainder exactly equals the total deviation: it is split by deviation
			// rate, and every later column is overwritten with its quota share.
			for (QuotaSupplierInfo quotaSupplierInfo : quotaSupplierColl) {
				if (quotaSupplierInfo == null) {
					continue;
				}
				BigDecimal assignQtyByDeviationRate = remainQty.multiply(quotaSupplierInfo.getDeviationQtyRate());
				if (array[quotaSupplierInfo.getRow()][index] == null || array[quotaSupplierInfo.getRow()][index].compareTo(BigDecimal.ZERO) == 0) {
					array[quotaSupplierInfo.getRow()][index] = assignQtyByDeviationRate;
				} else {
					array[quotaSupplierInfo.getRow()][index] = array[quotaSupplierInfo.getRow()][index].add(assignQtyByDeviationRate);
				}
			}
			for (int i = index + 1; i < 103; i++) {
				String translateNum = translateNumber(i);
				BigDecimal dayForecastQty = entryRow.getBigDecimal(translateNum);
				for (QuotaSupplierInfo quotaSupplierInfo : quotaSupplierColl) {
					if (quotaSupplierInfo == null) {
						continue;
					}
					BigDecimal assignQtyByQuotaRate = dayForecastQty.multiply(quotaSupplierInfo.getQuotaRate().multiply(BigDecimal.valueOf(0.01)));
					array[quotaSupplierInfo.getRow()][i] = assignQtyByQuotaRate;
				}
			}
		} else if (remainQty.compareTo(sumDeviationQty) > 0) {
			// The column's remainder exceeds the total deviation: each supplier first gets its
			// full deviation in this column, and the excess is split by quota rate on top.
			// Example: a remainder of 20 with deviations 0 and 10 and rates 60 and 40 gives 6 and
			// 14.
			for (QuotaSupplierInfo quotaSupplierInfo : quotaSupplierColl) {
				if (quotaSupplierInfo == null) {
					continue;
				}
				BigDecimal assignQtyByDeviationQty = quotaSupplierInfo.getDeviationQty();
				if (array[quotaSupplierInfo.getRow()][index] == null || array[quotaSupplierInfo.getRow()][index].compareTo(BigDecimal.ZERO) == 0) {
					array[quotaSupplierInfo.getRow()][index] = assignQtyByDeviationQty;
				} else {
					array[quotaSupplierInfo.getRow()][index] = array[quotaSupplierInfo.getRow()][index].add(assignQtyByDeviationQty);
				}
			}
			BigDecimal lastRemainQty = remainQty.subtract(sumDeviationQty);
			for (int i = index; i < 103; i++) {
				BigDecimal dayForecastQty;
				if (i == index) {
					dayForecastQty = lastRemainQty;
				} else {
					String translateNum = translateNumber(i);
					dayForecastQty = entryRow.getBigDecimal(translateNum);
				}
				for (QuotaSupplierInfo quotaSupplierInfo : quotaSupplierColl) {
					if (quotaSupplierInfo == null) {
						continue;
					}
					BigDecimal assignQtyByQuotaRate = dayForecastQty.multiply(quotaSupplierInfo.getQuotaRate().multiply(BigDecimal.valueOf(0.01)));
					if (i > index) {
						array[quotaSupplierInfo.getRow()][i] = assignQtyByQuotaRate;
					} else {
						array[quotaSupplierInfo.getRow()][i] = array[quotaSupplierInfo.getRow()][i].add(assignQtyByQuotaRate);
					}
				}
			}
		}
	}
}
