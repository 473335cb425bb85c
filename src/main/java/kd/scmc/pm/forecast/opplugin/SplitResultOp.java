/*
 * Splits the forecast results of the selected bills and then fills supplier reply quantities from
 * open purchase orders. beginOperationTransaction checks each bill that is unsplit or failed and
 * splits its MRP entries in batches through SplitResultHelper, collecting SQL parameters along the
 * way. afterSplit then writes the bill head, the MRP entry statuses and the MRP service
 * write-back. Next, dualAutoScpData sums in-transit purchase order quantities per supplier,
 * material and start date into the day and week columns of the supplier, adjust and gap rows.
 * Bills that fail are marked as split failures at the end. Fields such as splitSuccessIds,
 * autoScpIds, minTime, maxTime and dayCache carry state between these steps.
 */
package kd.scmc.pm.forecast.opplugin;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.pm.forecast.business.helper.DateHelper;
import kd.scmc.pm.forecast.business.helper.SplitResultHelper;
import kd.scmc.pm.forecast.business.pojo.SplitAutoScpData;
import kd.scmc.pm.forecast.business.pojo.SplitEntry4AutoScp;
import kd.scmc.pm.forecast.business.pojo.UpdateFieldsDTO;
import kd.scmc.pm.forecast.common.consts.enums.SplitResultStatus;
import kd.scmc.pm.forecast.opplugin.validation.MrpEntryValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * 拆分结果单据操作插件
 */
public class SplitResultOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(SplitResultOp.class);

    // 预测起始日期
    private static final String START_DATE = "startdate";
    // 预测方案单号
    private static final String PLAN_ID = "plancalcnum";
    // 供应商
    private static final String SUPPLIER = "supplier";
    /**
     * Entry-level field path on the purchase order; it serves both as a QFilter property and as
     * the column name read from the query rows.
     */
    private static final String ENTRY_MATERIAL = "billentry.material";
    // 承诺日期
    private static final String ENTRY_PROMISE = "billentry.promisedate";
    // 数量
    private static final String ENTRY_QTY = "billentry.baseqty";
    // 收货数量
    private static final String ENTRY_RECEIVE = "billentry.receivebaseqty";

    /**
     * Physical column names used in raw SQL statements and to read values from DataSet rows.
     */
    private static final String F_ENTRY_ID = "fentryid";
    private static final String F_SUPPLIER = "fsupplierid";

    private static final String F_MATERIAL = "fmaterialid";
    private static final String F_START_DATE = "fstartdate";
    private static final String FID = "fid";

    /**
     * Separator for composite map keys, in the form supplier::material or
     * supplier::material::yyyy-MM-dd.
     */
    private final String keySplit = "::";

    /**
     * Ids are kept as strings so they can be joined straight into SQL IN lists; the set is
     * recreated at the start of each beginOperationTransaction.
     */
    private Set<String> splitSuccessIds;

    /**
     * Fids of bills whose supplier rows received reply parameters; rebuilt by
     * getUpdateSqlParamList and used to mark those bills adjustable.
     */
    private Set<String> autoScpIds;

    /**
     * Start of the day of the earliest forecast start date among the processed bills; set by
     * setMinMaxTime.
     */
    private Date minTime;

    /**
     * Value of DateHelper.getEndDay for the latest start date; getSplitAutoScpPurOrderData and
     * getScpDateByPromiseDate return nothing while it is null, and it caps week reply dates for
     * past promise dates.
     */
    private Date maxTime;

    /**
     * Maps a yyyy-MM-dd start date to its forecast date strings (28 day slots followed by 75 week
     * slots). The map is never cleared, so entries stay for the life of this plugin instance.
     */
    private final Map<String, String[]> dayCache = new HashMap<>();


    /**
     * Registers MrpEntryValidator so that MRP entries are checked before the transaction logic
     * runs.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new MrpEntryValidator());
    }

    /**
     * Adds the header and MRP entry fields that the split code reads; properties that are not
     * loaded here would be missing from the data entities.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        List<String> fieldKey = e.getFieldKeys();
        fieldKey.addAll(getFieldKey());
        log.info("拆分前加载字段");
    }

    /**
     * For each bill in turn: skip nulls; fail bills with no org; split bills that are unsplit or
     * failed when they have MRP entries and a start date. The shared updates then run only if at
     * least one bill succeeded, and all failed ids are written at the end.
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        // The bounds are cleared first so that dates from an earlier run on the same instance do
        // not widen this run's range.
        minTime = null;
        maxTime = null;
        // wb mrp拆分状态
        Map<Long, String> wbSplitResult = new HashMap<>(32);
        // 拆分成功id
        splitSuccessIds = new HashSet<>(32);

        List<Object[]> updateMrpStatusParams = new ArrayList<>();

        DynamicObject[] dataEntities = e.getDataEntities();
        // 拆分异常的单据id
        Set<Long> errorIds = new HashSet<>(dataEntities.length);
        // 拆分成功的
        List<Object[]> updateHeadTextParams = new ArrayList<>();
        // 拆分日期
        Date now = new Date();
        // 分批拆分
        int batchNum = 5000;
        // Each bill is handled on its own; a failure adds its id to errorIds and moves on to the
        // next bill, without stopping the batch.
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity == null) {
                continue;
            }
            String billStatus = dataEntity.getString("splitstatus");
            long id = dataEntity.getLong("id");

            DynamicObject org = dataEntity.getDynamicObject("org");
            // Without a purchase organisation there is no org for the success update, so the bill
            // is sent to errorIds instead.
            if (org == null) {
                log.info("无采购组织:id=" + id);
                errorIds.add(id);
                continue;
            }
            // Bills in any other status are skipped silently and end up in neither the success set
            // nor the error set.
            if (SplitResultStatus.UNSPLIT.getValue().equals(billStatus)
                    || SplitResultStatus.SPLIT_FAILURE.getValue().equals(billStatus)) {
                DynamicObjectCollection mrpEntry = dataEntity.getDynamicObjectCollection("mrpentry");
                if (mrpEntry == null || mrpEntry.size() == 0) {
                    log.info("无MRP数据:id=" + id);
                    errorIds.add(id);
                    continue;
                }
                Date startDate = dataEntity.getDate(START_DATE);
                if (startDate == null) {
                    log.info("无预测起始日期:id=" + id);
                    errorIds.add(id);
                    continue;
                }
                // Widen minTime/maxTime before splitting, so the auto-reply date range covers
                // every bill that was attempted.
                setMinMaxTime(startDate);

                // The entry count starts as the exclusive upper index, and doSplit works from the
                // tail of the collection toward index 0.
                int lastIndex = mrpEntry.size();
                boolean splitSuccess = doSplit(lastIndex, batchNum, id, mrpEntry, errorIds, updateMrpStatusParams,
                        org, updateHeadTextParams, now);
                // On success every MRP entry of the bill is reported as "Y" to the MRP service,
                // including entries whose own split returned no id.
                if (splitSuccess) {
                    putWbMrpSplitStatusMap(wbSplitResult, mrpEntry);
                }
            }

        }
        // The head, MRP and auto-reply updates run only when at least one bill produced split
        // rows.
        if (splitSuccessIds.size() > 0) {
            afterSplit(updateHeadTextParams, wbSplitResult, updateMrpStatusParams);
            dualAutoScpData();
        } else {
            log.info("本次拆分未产生数据");
        }

        if (errorIds.size() > 0) {
            logErrorIds(errorIds);
        }
    }

    /**
     * Maps each mrp_entryid to "Y"; a repeated id just overwrites the same value.
     */
    private void putWbMrpSplitStatusMap(Map<Long, String> wbSplitResult, DynamicObjectCollection mrpEntry) {
        String splitSuccessStatus = "Y";
        for (DynamicObject dynamicObject : mrpEntry) {
            wbSplitResult.put(dynamicObject.getLong("mrp_entryid"), splitSuccessStatus);
        }
    }

    /**
     * Splits in windows of batchNum taken from the end. For example, 12000 entries with batchNum
     * 5000 are handled as [7000,12000), then [2000,7000), then [0,2000). An exception in any
     * window marks the whole bill as an error and drops the ids gathered so far. The method
     * returns true only when at least one MRP entry id came back.
     */
    private boolean doSplit(int lastIndex, int batchNum, long id, DynamicObjectCollection mrpEntry,
            Set<Long> errorIds, List<Object[]> updateMrpStatusParams, DynamicObject org,
            List<Object[]> updateHeadTextParams, Date now) {
        Set<Long> oneBillMrpEntryIdSet = new HashSet<>();
        try {
            while (lastIndex > batchNum) {
                int startIndex = lastIndex - batchNum;
                List<Long> list = batchSplitEntry(id, mrpEntry, startIndex, lastIndex);
                lastIndex -= batchNum;
                // A window that returned no ids is already accounted for by the lastIndex
                // decrement, so the loop just moves on to the next window.
                if (list == null || list.size() == 0) {
                    continue;
                }
                oneBillMrpEntryIdSet.addAll(list);

            }
            // Handles the remaining head segment of at most batchNum entries, starting at index 0.
            if (lastIndex > 0) {
                List<Long> list = batchSplitEntry(id, mrpEntry, 0, lastIndex);
                if (list != null && list.size() > 0) {
                    oneBillMrpEntryIdSet.addAll(list);
                }
            }

        } catch (Exception e1) {
            log.info("拆分失败", e1);
            errorIds.add(id);
            return false;
        }
        // The bill counts as split only if some entry succeeded; otherwise it goes to errorIds,
        // just as it would on an exception.
        if (oneBillMrpEntryIdSet.size() > 0) {
            prepareSuccessSqlParam(id, oneBillMrpEntryIdSet, updateMrpStatusParams, org, mrpEntry.size(),
                    updateHeadTextParams, now);
            return true;
        }
        log.info("无拆分成功物料，fid=" + id);
        errorIds.add(id);
        return false;
    }

    /**
     * Adds one (fid, mrpentryid) pair per split entry for updateMrpEntry, records the bill as a
     * success and builds the result text. For example, 12000 entries with 11950 split gives the
     * text with 12000 and 11950.
     */
    private void prepareSuccessSqlParam(long id, Set<Long> oneBillMrpEntryIdSet,
            List<Object[]> updateMrpStatusParams,
            DynamicObject org, int totalCount, List<Object[]> updateHeadTextParams, Date now) {
        for (Object mid : oneBillMrpEntryIdSet) {
            updateMrpStatusParams.add(new Object[] {id, mid});
        }
        splitSuccessIds.add(String.valueOf(id));
        String splitResultInfo = String.format(ResManager.loadKDString("共拆分 %1$s 条数据，成功 %2$s 条。", "SplitResultOp_0",
                "scmc-pm-forecast", new Object[0]), totalCount, oneBillMrpEntryIdSet.size());
        // The order org, date, text, fid must match the four placeholders of
        // getSplitSuccessUpdateSql.
        Object[] param = new Object[] {org.getPkValue(), now, splitResultInfo, id};
        updateHeadTextParams.add(param);
    }

    /**
     * Writes the bill heads first, then the MRP entry statuses, then calls the MRP service. Only
     * the head update is left outside a try, so only its failure propagates out of the operation.
     */
    private void afterSplit(List<Object[]> updateHeadTextParams,
            Map<Long, String> wbSplitResult,
            List<Object[]> updateMrpStatusParams) {

        DB.executeBatch(DBRoute.of("scm"), getSplitSuccessUpdateSql(), updateHeadTextParams);
        log.info("拆分完成，记录拆分状态,fid:" + splitSuccessIds);
        if (updateMrpStatusParams.size() > 0) {
            updateMrpEntry(updateMrpStatusParams);
        }
        // 反写MRP拆分状态
        writeBackMrp(wbSplitResult);

    }

    /**
     * Sets fsplitstatus to 'B' for each (fid, fmrpentryid) pair. A failure is logged and
     * swallowed, so the bill heads still show as split.
     */
    private void updateMrpEntry(List<Object[]> mrpStatusList) {

        StringBuilder updateMrpStatusSql = new StringBuilder("update ").append("t_pm_mrpentry")
                .append(" set fsplitstatus='B' where fid=? and fmrpentryid=?");
        try {
            int[] batchResult = DB.executeBatch(DBRoute.of("scm"), updateMrpStatusSql.toString(), mrpStatusList);
            log.info("更新MRP已拆分状态成功 " + Arrays.toString(batchResult) + " params:" + SerializationUtils
                    .toJsonString(mrpStatusList));
        } catch (Exception e1) {
            log.info("更新MRP已拆分状态失败", e1);
        }

    }

    /**
     * A single statement sets the failure status and the current time on every collected fid; the
     * ids are inlined as an IN list.
     */
    private void logErrorIds(Set<Long> errorIds) {
        StringBuilder sql = new StringBuilder("update ").append("t_pm_splitresult").append(" set ")
                .append("fsplitstatus").append("='")
                .append(SplitResultStatus.SPLIT_FAILURE.getValue()).append("',").append("fsplitdate")
                .append("=? where ").append(FID).append(" in ");
        StringJoiner joiner = new StringJoiner(",", "(", ")");
        for (Long id : errorIds) {
            joiner.add(id.toString());
        }
        sql.append(joiner);
        int result = DB.update(DBRoute.of("scm"), sql.toString(), new Object[] {new Date()});
        log.info("记录拆分失败单据数据：" + result + "，fid:" + errorIds);
    }

    /**
     * Sends the map of MRP entry id to "Y" to the splitStatusReverse method of the mrp service in
     * the mmc app. Errors are only logged.
     */
    private void writeBackMrp(Map<Long, String> param) {
        try {
            log.info("反写生产微服务参数：" + SerializationUtils.toJsonString(param));
            DispatchServiceHelper.invokeBizService("mmc", "mrp",
                    "PurForecastReverseService", "splitStatusReverse", new Object[] {param});
        } catch (Exception e1) {
            log.info("反写拆分状态失败", e1);
        }
    }

    /**
     * 拆分成功后更新单据的组织、拆分状态、拆分日期和拆分结果说明
     *
     * @return 更新语句
     */
    private String getSplitSuccessUpdateSql() {
        // The placeholders in order are org, split date, result text and fid; the status is fixed
        // to SPLIT_NOT_SCP.
        return "update " + "t_pm_splitresult" + " set "
                + "forgid" + "= ? ,"
                + "fsplitstatus" + "= '" + SplitResultStatus.SPLIT_NOT_SCP.getValue() + "',"
                + "fsplitdate" + "= ? ,"
                + "fresulttext" + "= ? where " + FID + " = ?";
    }

    /**
     * 按在途采购订单自动回复供应商预测数量
     */
    private void dualAutoScpData() {
        // Nothing to reply for when no bill split successfully in this run.
        if (splitSuccessIds == null || splitSuccessIds.size() == 0) {
            return;
        }
        // Only suppliers that are not in collaboration get an automatic reply; the ids come back
        // as strings for SQL joins.
        Set<String> supplierIdList = getSupplierIds();

        if (supplierIdList.size() == 0) {
            log.info("自动回复查询不启用协同供应商结果为空。");
            return;
        }

        log.info("开始执行供应商自动回复。");

        // 拆分结果单据
        List<SplitAutoScpData> splitAutoScpDataList = getSplitAutoScpData(supplierIdList);
        // The list holds the forecast, supplier, adjust and gap entries at indexes 0 to 3; the
        // reply needs supplier rows at index 1.
        if (splitAutoScpDataList.size() == 0 || splitAutoScpDataList.get(1) == null
                || splitAutoScpDataList.get(1).getSplitEntry().size() == 0) {
            log.info("无需自动回复拆分行。");
            return;
        }

        List<SplitEntry4AutoScp> splitEntry4AutoScpList = splitAutoScpDataList.get(1).getSplitEntry();
        // Keys are supplier::material::startDate; values map a reply date to its summed in-transit
        // quantity.
        Map<String, Map<String, BigDecimal>> autoScpPurOrderData =
                getSplitAutoScpPurOrderData(supplierIdList, splitAutoScpDataList.get(1));
        if (autoScpPurOrderData.size() == 0) {
            log.info("无在途采购订单数据。");
            return;
        }

        // Builds one day row and one week row of supplier quantities per supplier entry, in the
        // order of the supplier list.
        List<List<Object[]>> updateSqlParamList = getUpdateSqlParamList(splitEntry4AutoScpList, autoScpPurOrderData);

        // 选出拆分结果中需要的值
        List<List<Object[]>> selectForecastQty = getSelectForecastQty(splitAutoScpDataList.get(0));

        // 取出拆分结果更新供应商数量，取出拆分调整行预测数量，并更新，取出拆分调整差异行预测数量并更新
        List<List<Object[]>> updateParamList =
                calculateGapAndGetUpdateParamList(updateSqlParamList, selectForecastQty, splitAutoScpDataList);

        // The day and week lists hold triplets per position: the supplier row, the adjust row and
        // the gap row, each ending with its own entry id.
        List<Object[]> dayParams = updateParamList.get(0);
        DBRoute dbRoute = DBRoute.of("scm");
        // Set only when at least one batch update ran; the bill status change depends on it.
        boolean canChange = false;
        if (dayParams.size() > 0) {
            canChange = true;
            DB.executeBatch(dbRoute, getUpdateDayDataSql(), dayParams);
        }
        List<Object[]> weekParams = updateParamList.get(1);
        if (weekParams.size() > 0) {
            canChange = true;
            DB.executeBatch(dbRoute, getUpdateWeekDataSql(), weekParams);
        }

        // Marks every bill in autoScpIds as auto-replied and adjustable, but only when reply rows
        // were actually written.
        if (canChange && autoScpIds != null && autoScpIds.size() > 0) {
            StringBuilder sql = new StringBuilder("update ")
                    .append("t_pm_splitresult")
                    .append(" set ").append("fautoreply").append("='1',").append("fsplitstatus")
                    .append("='")
                    .append(SplitResultStatus.ADJUSTABLE.getValue()).append("' where ").append(FID).append(" in (");
            sql.append(String.join(",", autoScpIds)).append(')');
            int updateCount = DB.update(dbRoute, sql.toString());
            log.info("自动回复单据可调整状态更新成功，" + updateCount);
        }

        log.info("自动回复处理完成，canChange:" + canChange + ",autoScpIds:" + autoScpIds);

    }

    /**
     * A null date is treated as now. minTime keeps the start of the day of the earliest date;
     * maxTime keeps the latest end-day value from DateHelper.getEndDay.
     */
    private void setMinMaxTime(Date startDate) {
        if (startDate == null) {
            startDate = new Date();
        }
        if (minTime == null || startDate.before(minTime)) {
            minTime = DateHelper.getStartOfDay(startDate);
        }
        Date endDay = DateHelper.getEndDay(startDate);
        if (maxTime == null || endDay.after(maxTime)) {
            maxTime = endDay;
        }
    }

    /**
     * Passes the half-open window [startIndex, endIndex) of the collection as a subList view.
     */
    private List<Long> batchSplitEntry(long id,
            DynamicObjectCollection dynamicObjectCollection, int startIndex, int endIndex) {
        List<DynamicObject> subList = dynamicObjectCollection.subList(startIndex, endIndex);
        return splitEntry(id, subList);
    }

    /**
     * Returns the MRP entry ids that SplitResultHelper reports as split for this bill.
     */
    private List<Long> splitEntry(long id, List<DynamicObject> dynamicObjects) {
        return SplitResultHelper.forecastSplitResult(id, dynamicObjects);
    }

    private String getUpdateWeekDataSql() {
        return getUpdateSql("t_pm_resultentry_w");
    }

    private String getUpdateDayDataSql() {
        return getUpdateSql("t_pm_resultentry");
    }

    /**
     * For the day table it builds "update t_pm_resultentry set fd1=?,...,fd28=? where fentryid=?",
     * which has 29 placeholders; the week table gives fw1 to fw75, which is 76 placeholders. Any
     * other table name gives an empty string.
     */
    private String getUpdateSql(String tableName) {
        String word;
        int forTimes;
        // 日，28
        if ("t_pm_resultentry".equals(tableName)) {
            word = "d";
            forTimes = 28;
        }
        // 周，75
        else if ("t_pm_resultentry_w".equals(tableName)) {
            word = "w";
            forTimes = 75;
        } else {
            return "";
        }
        StringBuilder updateSql = new StringBuilder("update ").append(tableName).append(" set f").append(word)
                .append("1=?");
        for (int i = 2; i <= forTimes; i++) {
            updateSql.append(",f").append(word).append(i).append("=?");
        }
        updateSql.append(" where ").append(F_ENTRY_ID).append("=?");
        return updateSql.toString();
    }

    /**
     * Builds day and week parameter rows for each supplier entry, in list order; the entry id is
     * the last element, matching the WHERE placeholder of getUpdateSql. Entries with no in-transit
     * data still get all-zero rows, so the fid of every entry goes into autoScpIds.
     */
    private List<List<Object[]>> getUpdateSqlParamList(List<SplitEntry4AutoScp> splitEntry4AutoScpList,
            Map<String, Map<String, BigDecimal>> autoScpPurOrderData) {
        autoScpIds = new HashSet<>(8);
        List<List<Object[]>> updateSqlParamList = new ArrayList<>(2);
        List<Object[]> updateDaySqlParamList = new ArrayList<>(splitEntry4AutoScpList.size());
        List<Object[]> updateWeekSqlParamList = new ArrayList<>(splitEntry4AutoScpList.size());
        for (SplitEntry4AutoScp entry : splitEntry4AutoScpList) {
            Map<String, BigDecimal> dateQtyMap =
                    autoScpPurOrderData.get(entry.getSupplier() + keySplit + entry.getMaterial()
                            + keySplit + DateHelper.getDateString(entry.getStartDate(), "yyyy-MM-dd"));
            if (dateQtyMap != null && dateQtyMap.size() != 0) {
                autoScpIds.add(entry.getFid().toString());
                String formatDate = DateHelper.getDateString(entry.getStartDate(), "yyyy-MM-dd");
                // The forecast date strings depend only on the start date, so they are computed
                // once per distinct date.
                String[] forecastDays = dayCache.get(formatDate);
                if (forecastDays == null) {
                    forecastDays = DateHelper.getForecastDays(entry.getStartDate(), "yyyy-MM-dd"
                            , "yyyy-MM-dd");
                    dayCache.put(formatDate, forecastDays);
                }
                // 日
                Object[] dayParams = new Object[29];
                // Slots 0 to 27 are the 28 daily dates; a date with no in-transit quantity becomes
                // zero.
                for (int i = 0; i < 28; i++) {
                    BigDecimal qty = (dateQtyMap.get(forecastDays[i]));
                    if (qty == null) {
                        qty = BigDecimal.ZERO;
                    }
                    dayParams[i] = qty;
                }
                dayParams[28] = entry.getEntryId();
                updateDaySqlParamList.add(dayParams);
                // 周
                Object[] weekParams = new Object[76];
                for (int i = 0; i < 75; i++) {
                    // Week slots use forecastDays[28..102]; they match because
                    // getScpDateByPromiseDate files quantities beyond the daily window under the
                    // reply date of their week.
                    BigDecimal qty = (dateQtyMap.get(forecastDays[i + 28]));
                    if (qty == null) {
                        qty = BigDecimal.ZERO;
                    }
                    weekParams[i] = qty;
                }
                weekParams[75] = entry.getEntryId();
                updateWeekSqlParamList.add(weekParams);

            } else {
                // 无在途采购订单，更新供应商预测日数据和周数据(0)
                // 日
                Object[] dayParams = new Object[29];
                // Zero rows overwrite any earlier supplier quantities, so a supplier with no open
                // orders shows nothing for every period.
                for (int i = 0; i < 28; i++) {
                    dayParams[i] = BigDecimal.ZERO;
                }
                dayParams[28] = entry.getEntryId();
                updateDaySqlParamList.add(dayParams);
                // 周
                Object[] weekParams = new Object[76];
                for (int i = 0; i < 75; i++) {
                    weekParams[i] = BigDecimal.ZERO;
                }
                weekParams[75] = entry.getEntryId();
                updateWeekSqlParamList.add(weekParams);
                autoScpIds.add(entry.getFid().toString());
            }
        }
        updateSqlParamList.add(updateDaySqlParamList);
        updateSqlParamList.add(updateWeekSqlParamList);
        return updateSqlParamList;
    }

    /**
     * 获取拆分预测行的预测数据
     * 
     * @param splitAutoScpData
     *            SplitAutoScpData
     * @return List<List<Object[]>>
     */
    private List<List<Object[]>> getSelectForecastQty(SplitAutoScpData splitAutoScpData) {
        // Reads the stored day and week quantities of the given entries (the forecast rows). The
        // result lists are in the order returned by the queries, with the day list at index 0 and
        // the week list at index 1.
        List<SplitEntry4AutoScp> splitEntry4AutoScpList = splitAutoScpData.getSplitEntry();

        // With no entries there would be an empty IN list, so an empty result is returned instead.
        if (splitEntry4AutoScpList.size() == 0) {
            return new ArrayList<>();
        }
        List<String> list = new ArrayList<>(splitEntry4AutoScpList.size());
        for (SplitEntry4AutoScp splitEntry4AutoScp : splitEntry4AutoScpList) {
            Long entryId = splitEntry4AutoScp.getEntryId();
            list.add(String.valueOf(entryId));
        }

        StringBuilder selectDaySql = new StringBuilder("select ").append(F_ENTRY_ID).append(",");
        // Adds a comma after each column except the last, giving fentryid,fd1,...,fd28.
        for (int i = 1; i < 29; i++) {
            if (i == 28) {
                selectDaySql.append("fd".concat(String.valueOf(i)));
            } else {
                selectDaySql.append("fd".concat(String.valueOf(i)).concat(","));
            }
        }

        selectDaySql.append(" from ").append("t_pm_resultentry");
        selectDaySql.append(" where ").append(F_ENTRY_ID).append(" in  (").append(String.join(",", list))
                .append(") ");

        StringBuilder selectWeekSql = new StringBuilder("select ").append(F_ENTRY_ID).append(",");
        // Same pattern for the week columns fw1 to fw75.
        for (int i = 1; i < 76; i++) {
            if (i == 75) {
                selectWeekSql.append("fw".concat(String.valueOf(i)));
            } else {
                selectWeekSql.append("fw".concat(String.valueOf(i)).concat(","));
            }
        }
        selectWeekSql.append(" from ").append("t_pm_resultentry_w");
        selectWeekSql.append(" where ").append(F_ENTRY_ID).append(" in  (").append(String.join(",", list))
                .append(") ");
        DBRoute dbRoute = DBRoute.of("scm");

        List<List<Object[]>> dayAndWeekQtyColl = new ArrayList<>(2);

        // 日
        List<Object[]> dayQtyList = getDayQtyList(dbRoute, selectDaySql.toString());
        dayAndWeekQtyColl.add(dayQtyList);
        // 周
        List<Object[]> weekQtyList = getWeekQtyList(dbRoute, selectWeekSql.toString());
        dayAndWeekQtyColl.add(weekQtyList);

        return dayAndWeekQtyColl;
    }

    /**
     * Each row has the same layout as the update parameters: 75 quantities, then the entry id at
     * index 75.
     */
    private List<Object[]> getWeekQtyList(DBRoute dbRoute, String sql) {
        List<Object[]> weekQtyColl = new ArrayList<>(10);
        try (DataSet weekForecastData = DB.queryDataSet(this.getClass().getName(),
                dbRoute, sql)) {
            while (weekForecastData.hasNext()) {
                Row row = weekForecastData.next();
                Object[] weekQtyRow = new Object[76];
                for (int i = 0; i < 75; i++) {
                    BigDecimal weekQty = (row.getBigDecimal("fw".concat(String.valueOf(i + 1))));
                    // Any value equal to zero in compareTo, such as 0.00, is replaced by
                    // BigDecimal.ZERO.
                    if (weekQty.compareTo(BigDecimal.ZERO) == 0) {
                        weekQtyRow[i] = BigDecimal.ZERO;
                    } else {
                        weekQtyRow[i] = weekQty;
                    }
                }
                weekQtyRow[75] = row.getLong(F_ENTRY_ID);
                weekQtyColl.add(weekQtyRow);
            }
        }
        return weekQtyColl;
    }

    /**
     * Day version of getWeekQtyList: 28 quantities followed by the entry id at index 28.
     */
    private List<Object[]> getDayQtyList(DBRoute dbRoute, String sql) {
        List<Object[]> dayQtyColl = new ArrayList<>(10);
        try (DataSet dayForecastData = DB.queryDataSet(this.getClass().getName(),
                dbRoute, sql)) {
            while (dayForecastData.hasNext()) {
                Row row = dayForecastData.next();
                Object[] dayQtyRow = new Object[29];
                for (int i = 0; i < 28; i++) {
                    BigDecimal dayQty = (row.getBigDecimal("fd".concat(String.valueOf(i + 1))));
                    if (dayQty.compareTo(BigDecimal.ZERO) == 0) {
                        dayQtyRow[i] = BigDecimal.ZERO;
                    } else {
                        dayQtyRow[i] = dayQty;
                    }
                }
                dayQtyRow[28] = row.getLong(F_ENTRY_ID);
                dayQtyColl.add(dayQtyRow);
            }
        }
        return dayQtyColl;
    }

    /**
     * Combines the rows position by position: forecast row i, supplier row i, adjust row i and gap
     * row i are treated as the same line, so every list must be aligned by index. The adjust row
     * copies the supplier quantities. The gap row holds the running total of supplier minus
     * forecast.
     */
    private List<List<Object[]>> calculateGapAndGetUpdateParamList(List<List<Object[]>> updateSqlParamList,
            List<List<Object[]>> selectForecastQty, List<SplitAutoScpData> splitAutoScpDataColl) {

        List<Object[]> dayForecastQtyList = selectForecastQty.get(0);
        List<Object[]> weekForecastQtyList = selectForecastQty.get(1);
        List<Object[]> daySupplierQtyList = updateSqlParamList.get(0);
        List<Object[]> weekSupplierQtyList = updateSqlParamList.get(1);
        SplitAutoScpData adjustRowData = splitAutoScpDataColl.get(2);
        SplitAutoScpData gapRowData = splitAutoScpDataColl.get(3);
        List<SplitEntry4AutoScp> adjustRowEntryIdList = adjustRowData.getSplitEntry();
        List<SplitEntry4AutoScp> gapRowEntryIdList = gapRowData.getSplitEntry();

        List<List<Object[]>> updateThreeRowDataSqlParam = new ArrayList<>(2);
        // A null day list gives an empty result; dualAutoScpData then reads index 0 of this list.
        if (dayForecastQtyList == null) {
            return updateThreeRowDataSqlParam;
        }
        int dayQtySize = dayForecastQtyList.size();
        // Three rows (supplier, adjust, gap) are written for each forecast position.
        List<Object[]> dayQty = new ArrayList<>(dayQtySize * 3);
        List<Object[]> weekQty = new ArrayList<>(dayQtySize * 3);

        for (int i = 0; i < dayQtySize; i++) {
            // Object[29]或Object[76]
            Object[] dayForecastQty = dayForecastQtyList.get(i);
            Object[] daySupplierQty = daySupplierQtyList.get(i);
            Object[] weekForecastQty = weekForecastQtyList.get(i);
            Object[] weekSupplierQty = weekSupplierQtyList.get(i);

            Long adjustRowEntryId = adjustRowEntryIdList.get(i).getEntryId();
            Long gapRowEntryId = gapRowEntryIdList.get(i).getEntryId();

            Object[] dayAdjustQty = new Object[29];
            Object[] dayGapQty = new Object[29];

            Object[] weekAdjustQty = new Object[76];
            Object[] weekGapQty = new Object[76];
            // 累计缺口，日和周数据连续累加
            BigDecimal gap = BigDecimal.ZERO;
            // Example: forecast 10 and 5 against supplier 8 and 9 gives gap -2 and then 2 (that
            // is, -2 + 4).
            for (int j = 0; j < 28; j++) {

                BigDecimal pfQty = (BigDecimal) dayForecastQty[j];
                BigDecimal supplierQty = (BigDecimal) daySupplierQty[j];

                // The gap accumulates, so each slot carries the total difference from day 1 up to
                // that slot.
                gap = supplierQty.subtract(pfQty).add(gap);
                dayAdjustQty[j] = supplierQty;
                dayGapQty[j] = gap;

            }
            dayAdjustQty[28] = adjustRowEntryId;
            dayGapQty[28] = gapRowEntryId;

            // The supplier parameter row is reused unchanged; its last element is already the
            // supplier entry id.
            dayQty.add(daySupplierQty);
            dayQty.add(dayAdjustQty);
            dayQty.add(dayGapQty);

            // The gap is not reset here, so the week totals continue from the last daily value.
            for (int k = 0; k < 75; k++) {
                BigDecimal pfQty = (BigDecimal) weekForecastQty[k];
                BigDecimal supplierQty = (BigDecimal) weekSupplierQty[k];

                gap = supplierQty.subtract(pfQty).add(gap);
                weekAdjustQty[k] = supplierQty;
                weekGapQty[k] = gap;
            }
            weekAdjustQty[75] = adjustRowEntryId;
            weekGapQty[75] = gapRowEntryId;

            weekQty.add(weekSupplierQty);
            weekQty.add(weekAdjustQty);
            weekQty.add(weekGapQty);
        }
        updateThreeRowDataSqlParam.add(dayQty);
        updateThreeRowDataSqlParam.add(weekQty);

        return updateThreeRowDataSqlParam;
    }

    /**
     * 获取SplitAutoScp在途采购订单。
     *
     * @param supplierIdList
     *            supplierIdList
     * @param splitAutoScpData
     *            splitAutoScpData
     * @return Map<String, Map<String, BigDecimal>>
     *             供应商::物料::预测起始日期，【回复日期1，数量1】，【回复日期2，数量2】
     */
    private Map<String, Map<String, BigDecimal>> getSplitAutoScpPurOrderData(Set<String> supplierIdList,
            SplitAutoScpData splitAutoScpData) {

        // Gathers open purchase order lines that match the audited split constraint, its org, the
        // given suppliers and, in some cases, the materials. Each line's remaining quantity (base
        // qty minus received) is summed per reply date for every start date that uses the same
        // supplier and material.
        if (maxTime == null) {
            log.info("自动回复失败，无预测最大日期。");
            return new HashMap<>(0);
        }

        // 加载数据 splitresult.splitentry -> purorder
        Set<String> materialSet = splitAutoScpData.getMaterialSet(); // 用于查询结果用作过滤
        List<SplitEntry4AutoScp> splitEntry4AutoScpList = splitAutoScpData.getSplitEntry();
        if (materialSet.size() == 0 || splitEntry4AutoScpList.size() == 0) {
            log.info("自动回复失败，查询条件不存在。");
            return new HashMap<>(0);
        }

        // A single supplier::material pair can have several start dates, so one order line can add
        // to several result keys.
        Map<String, Set<String>> startDateMap = new HashMap<>(16);
        for (SplitEntry4AutoScp splitEntry4AutoScp : splitEntry4AutoScpList) {
            String key = splitEntry4AutoScp.getSupplier() + keySplit + splitEntry4AutoScp.getMaterial();
            String startDateString =
                    DateHelper.getDateString(splitEntry4AutoScp.getStartDate(), "yyyy-MM-dd");
            Set<String> set = startDateMap.get(key);
            if (set == null) {
                set = new HashSet<>(8);
            }
            set.add(startDateString);
            startDateMap.put(key, set);
        }

        List<Long> supplierList = new ArrayList<>();
        List<Long> materialList = new ArrayList<>();
        // Supplier ids are converted to Long for the "in" filter.
        CollectionUtils.collect(supplierIdList, input -> Long.valueOf(input.toString()), supplierList);

        // 物料
        if (materialSet.size() < 100) {
            CollectionUtils.collect(materialSet, input -> Long.valueOf(input.toString()), materialList);
        }

        // The constraint's condition and org set the base filter; without a condition no order is
        // read.
        DynamicObject normalSplitConstraint = getNormalSplitConstraint();
        FilterBuilder filterBuilder = convertStringToQFilter(normalSplitConstraint);
        if (filterBuilder == null) {
            log.info("约束条件为空。");
            return new HashMap<>(0);
        }
        QFilter qFilter = filterBuilder.getQFilter();
        // Orders are limited to the org of the constraint, not to the org of the bills.
        Object orgId = normalSplitConstraint.getDynamicObject("org").getPkValue();

        // Status "A" on the header and on the row close and terminate fields selects the orders
        // that are still open.
        qFilter.and(new QFilter("org", "=", orgId));
        qFilter.and(new QFilter("closestatus", "=", "A"));

        qFilter.and(new QFilter(SUPPLIER, "in", supplierList));
        qFilter.and(new QFilter("billentry.rowclosestatus", "=", "A"));
        qFilter.and(new QFilter("billentry.rowterminatestatus", "=", "A"));
        // 物料
        if (materialSet.size() < 100) {
            qFilter.and(new QFilter(ENTRY_MATERIAL, "in", materialList));
        }

        String selectFields =
                "id,billstatus,supplier,billentry.id,billentry.material,billentry" +
                        ".promisedate,billentry.baseqty,billentry.receivebaseqty";

        Map<String, Map<String, BigDecimal>> qtyMap = new HashMap<>();

        // Query results come back sorted by promise date.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pm_purorderbill", selectFields,
                new QFilter[] {qFilter}, ENTRY_PROMISE)) {
            if (dataSet == null) {
                log.info("自动回复查询采购订单，数据为null。");
                return new HashMap<>(0);
            }

            // Promise dates are compared with the start of today.
            Date today = DateHelper.getStartOfDay(LocalDate.now());
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long supplierId = row.getLong(SUPPLIER);
                Long materialId = row.getLong(ENTRY_MATERIAL);
                Date promise = row.getDate(ENTRY_PROMISE);
                // Rows missing a supplier, material or promise date cannot be keyed or dated, so
                // they are skipped.
                if (supplierId == null || materialId == null || promise == null) {
                    continue;
                }
                // Orders for pairs that have no supplier split row are ignored.
                Set<String> set = startDateMap.get(supplierId + keySplit + materialId);
                if (set == null || set.size() == 0) {
                    continue;
                }
                BigDecimal qty = row.getBigDecimal(ENTRY_QTY);
                if (qty == null) {
                    qty = BigDecimal.ZERO;
                }

                BigDecimal receiveQty = row.getBigDecimal(ENTRY_RECEIVE);
                if (receiveQty == null) {
                    receiveQty = BigDecimal.ZERO;
                }
                // 最新的在途数量
                BigDecimal onRouteQty = qty.subtract(receiveQty);
                // Example: two lines of 30 and 20 that map to the same reply date for one start
                // date give 50.
                for (String startDateString : set) {
                    String key = supplierId + keySplit + materialId + keySplit + startDateString;
                    // A null reply date means the quantity falls outside every reply slot, so the
                    // line is not counted for that start date.
                    String dateString = getScpDateByPromiseDate(promise, today, startDateString);
                    if (dateString == null) {
                        continue;
                    }
                    // Creates the inner map on first use, otherwise adds to the existing sum for
                    // that date.
                    Map<String, BigDecimal> dateMap = qtyMap.get(key);
                    if (dateMap == null) {
                        dateMap = new HashMap<>();
                        dateMap.put(dateString, onRouteQty);
                    } else {
                        BigDecimal qtySum = dateMap.get(dateString);
                        if (qtySum == null) {
                            qtySum = BigDecimal.ZERO;
                        }
                        dateMap.put(dateString, qtySum.add(onRouteQty));
                    }
                    qtyMap.put(key, dateMap);
                }
            }
            return qtyMap;
        }

    }

    /**
     * Loads one audited (status "C") split constraint from the cache; null when none exists.
     */
    private DynamicObject getNormalSplitConstraint() {

        // 已审核的拆分约束
        String selectProperties = "org,number,name,constrainttype,sourcebill,srcbillcontion,srcbillcontion_tag";
        QFilter qFilter2 = new QFilter("status", "=", "C");

        return BusinessDataServiceHelper.loadSingleFromCache("pm_splitconstraint",
                selectProperties, new QFilter[] {qFilter2});
    }

    /**
     * 将拆分约束单的约束条件srcBillCondition转换为QFilter。
     * 
     * @param splitConstraint
     *            拆分约束
     * @return 过滤构建器，无约束条件时为null
     */
    private static FilterBuilder convertStringToQFilter(DynamicObject splitConstraint) {

        if (splitConstraint != null) {
            // 来源单据条件SrcBillCondition
            String srcBillCondition = splitConstraint.getString("srcbillcontion_tag");
            // The source bill number names the entity against which the stored condition is
            // interpreted.
            String srcType = splitConstraint.getDynamicObject("sourcebill").getString("number");
            if (StringUtils.isNotEmpty(srcBillCondition)) {
                FilterCondition condition =
                        SerializationUtils.fromJsonString(srcBillCondition, FilterCondition.class);
                FilterBuilder fb =
                        new FilterBuilder(EntityMetadataCache.getDataEntityType(srcType), condition);
                // buildFilter must run before callers read getQFilter from the builder.
                fb.buildFilter();
                return fb;
            }
        }
        return null;
    }

    /**
     * 【承诺日期， 当前日期，预测起始日期】
     * 承诺日期不早于当前日期时：承诺日期在预测起始日期起28天内，则取承诺日期；
     * 否则取承诺日期所在周的回复日期。
     * 承诺日期早于当前日期时，按当前日期推算回复日期。
     * 
     * @param promiseDate
     *            promiseDate
     * @param compareDate
     *            当前日期
     * @param startDateStr
     *            预测起始日期
     * @return 回复日期，无法确定时为null
     */
    private String getScpDateByPromiseDate(Date promiseDate, Date compareDate, String startDateStr) {
        // Missing inputs give null, which the caller treats as nothing to count.
        if (promiseDate == null || compareDate == null || startDateStr == null) {
            return null;
        }

        Date startDate = DateHelper.getDateByString(startDateStr, "yyyy-MM-dd");
        // startOfDay28 is the last of the 28 daily slots, and isBefore(startOfDay28 + 1) means "on
        // or before" it. Example: a start on day 1 covers days 1 to 28.
        LocalDate startOfDay28 = DateHelper.date2LocalDate(startDate).plusDays(27);
        LocalDate promiseLocalDate = DateHelper.date2LocalDate(promiseDate);
        // A promise date of today or later uses the promise date itself; a past promise date uses
        // today.
        if (!promiseDate.before(compareDate)) {
            // 承诺日期在预测日区间之后则取其所在周,否则取承诺日期
            if (!promiseLocalDate.isBefore(startOfDay28.plusDays(1))) {
                // Beyond the daily window the quantity goes to the reply date of the promise
                // date's week, which matches a week slot.
                return DateHelper.getDateString(DateHelper.getScpThisWeekDate(promiseLocalDate),
                        "yyyy-MM-dd");
            } else {
                return DateHelper.getDateString(promiseDate, "yyyy-MM-dd");
            }
        } else {
            // A past promise is counted at today's slot: the start date if today is earlier, today
            // if it falls within the window, no slot if it falls before the next week, and today's
            // week date while today is before maxTime.
            if (maxTime == null) {
                return null;
            }
            LocalDate compareLocalDate = DateHelper.date2LocalDate(compareDate);
            // 当前日期早于预测起始日时取预测起始日
            if (compareDate.before(startDate)) {
                return startDateStr;
            }
            // 当前日期在预测日区间内
            if (compareLocalDate.isBefore(startOfDay28.plusDays(1))) {
                return DateHelper.getDateString(compareDate, "yyyy-MM-dd");
            }
            // 当前日期在预测日区间之后、下一周之前
            if (compareLocalDate.isBefore(DateHelper.getNextNDayOfWeek(startOfDay28, 1))) {
                return null;
            }
            // 早于预测最大日期时取当前日期所在周的回复日期
            if (compareDate.before(maxTime)) {
                return DateHelper.getDateString(DateHelper.getScpThisWeekDate(compareLocalDate), "yyyy-MM-dd");
            } else {
                return null;
            }
        }
    }

    /**
     * 
     * 获取预测结果分录，按类型分4种，A类型为预测分录，B类型为供应商分录，C为调整行，D为缺口行。
     * 
     * @param supplierIdList
     *            供应商id
     * @return 依次为预测、供应商、调整、缺口分录数据
     */

    private List<SplitAutoScpData> getSplitAutoScpData(Set<String> supplierIdList) {

        // Reads result entries of the successful bills for non-collaborative suppliers and sorts
        // them by fsubtype into A forecast, B supplier, C adjust and D gap. The material set is
        // filled only from B rows and is shared by all four results.
        String selectField = "t1.fid,t1.fsplitstatus,t2.fentryid,t2.fmaterialid,"
                + "t2.fsupplierid,t1.fstartdate,t2.fsubtype";

        String querySplitEntrySql = "select " + selectField + " from " + "t_pm_splitresult"
                + " t1 " + "inner join " + "t_pm_resultentry" + " t2 on t1.fid=t2.fid "
                + "where t1.fid in(" + String.join(",", splitSuccessIds)
                + ") and t2.fsupplierid in (" + String.join(",", supplierIdList) + ")";
        List<SplitAutoScpData> splitAutoScpData = new ArrayList<>(4);
        // Subtypes other than A to D are ignored.
        try (DataSet dataSet = DB.queryDataSet("pm_splitresult", DBRoute.of("scm"), querySplitEntrySql)) {
            if (dataSet == null) {
                return Collections.emptyList();
            }
            List<SplitEntry4AutoScp> splitEntryList_forecast = new ArrayList<>();
            List<SplitEntry4AutoScp> splitEntryList_supplier = new ArrayList<>();
            List<SplitEntry4AutoScp> splitEntryList_adjust = new ArrayList<>();
            List<SplitEntry4AutoScp> splitEntryList_gap = new ArrayList<>();
            Set<String> materialSet = new HashSet<>();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String subType = row.getString("fsubtype");
                if ("A".equals(subType)) {
                    splitEntryList_forecast.add(new SplitEntry4AutoScp(row.getLong(F_ENTRY_ID),
                            row.getLong(F_SUPPLIER), row.getLong(F_MATERIAL),
                            row.getDate(F_START_DATE), row.getLong(FID)));
                } else if ("B".equals(subType)) {
                    splitEntryList_supplier.add(new SplitEntry4AutoScp(row.getLong(F_ENTRY_ID),
                            row.getLong(F_SUPPLIER), row.getLong(F_MATERIAL),
                            row.getDate(F_START_DATE), row.getLong(FID)));
                    // Only supplier rows add materials, since only they drive the purchase order
                    // lookup.
                    materialSet.add(String.valueOf(row.getLong(F_MATERIAL)));
                } else if ("C".equals(subType)) {
                    splitEntryList_adjust.add(new SplitEntry4AutoScp(row.getLong(F_ENTRY_ID),
                            row.getLong(F_SUPPLIER), row.getLong(F_MATERIAL),
                            row.getDate(F_START_DATE), row.getLong(FID)));
                } else if ("D".equals(subType)) {
                    splitEntryList_gap.add(new SplitEntry4AutoScp(row.getLong(F_ENTRY_ID),
                            row.getLong(F_SUPPLIER), row.getLong(F_MATERIAL),
                            row.getDate(F_START_DATE), row.getLong(FID)));
                }
            }
            // The order A, B, C, D fixes indexes 0 to 3, which dualAutoScpData and
            // calculateGapAndGetUpdateParamList read by position.
            splitAutoScpData.add(new SplitAutoScpData(splitEntryList_forecast, materialSet));
            splitAutoScpData.add(new SplitAutoScpData(splitEntryList_supplier, materialSet));
            splitAutoScpData.add(new SplitAutoScpData(splitEntryList_adjust, materialSet));
            splitAutoScpData.add(new SplitAutoScpData(splitEntryList_gap, materialSet));
        }
        return splitAutoScpData;
    }

    /**
     * Ids of suppliers whose issuppcolla is false, as strings; empty when none are found.
     */
    private Set<String> getSupplierIds() {
        // 查询未启用协同的供应商
        QFilter qFilter = new QFilter("issuppcolla", "=", Boolean.FALSE);

        Map<Object, DynamicObject> dynamicObjectMap =
                BusinessDataServiceHelper.loadFromCache("bd_supplier", "id", qFilter.toArray());

        if (dynamicObjectMap == null || dynamicObjectMap.size() == 0) {
            return new HashSet<>(0);
        }
        return dynamicObjectMap.values().stream()
                .map(dynamicObject -> String.valueOf(dynamicObject.getLong("id")))
                .collect(Collectors.toSet());
    }

    /**
     * Lists the header fields, the MRP entry and its base fields, plus one mrpentry.mrp_ field for
     * every declared field of UpdateFieldsDTO.
     */
    private List<String> getFieldKey() {
        String splitChar = ".";
        List<String> fieldKey = new ArrayList<>();
        fieldKey.add(PLAN_ID);
        fieldKey.add(START_DATE);
        fieldKey.add("splitstatus");
        fieldKey.add("org");

        fieldKey.add("mrpentry");
        fieldKey.add("mrpentry" + splitChar + "mrp_purorg");
        fieldKey.add("mrpentry" + splitChar + "mrp_material");
        fieldKey.add("mrpentry" + splitChar + "mrp_masterid");
        fieldKey.add("mrpentry" + splitChar + "mrp_baseunit");

        fieldKey.addAll(getClassFieldName(UpdateFieldsDTO.class, "mrpentry" + splitChar + "mrp_"));
        return fieldKey;
    }

    /**
     * Adds the prefix to every declared field name of the class, including static ones. A null
     * class gives an empty list.
     */
    private <T> List<String> getClassFieldName(Class<T> cls, String prefix) {
        if (cls == null) {
            return new ArrayList<>(0);
        }

        Field[] fields = cls.getDeclaredFields();
        List<String> fieldName = new ArrayList<>(fields.length);
        for (Field field : fields) {

            fieldName.add(prefix + field.getName());
        }
        return fieldName;
    }
}
