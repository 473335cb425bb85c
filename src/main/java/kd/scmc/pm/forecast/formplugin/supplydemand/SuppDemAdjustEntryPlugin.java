/*
 * Builds an editable supply-demand adjustment grid from split-result bills ("pm_splitresult"),
 * with date and week quantity columns added at runtime. The "detail_no" date list in the show
 * parameter drives the cooperating hooks. getEntityType registers a non-persisted quantity
 * property for each date. loadCustomControlMetas and getEntityType both build matching grid
 * columns through createDynamicEntryAp. createNewData loads the bills, filters their result rows
 * by the show-parameter filters and copies them into the entry; when a quantity cell is edited,
 * propertyChanged recomputes a running balance across the later columns in the row below, using
 * keyList to ignore the change events its own writes raise.
 */
package kd.scmc.pm.forecast.formplugin.supplydemand;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.forecast.business.helper.SupplyDemandHelper;

/**
 * 供需调整
 */
public class SuppDemAdjustEntryPlugin extends AbstractFormPlugin implements EntryGridBindDataListener, RowClickEventListener {

    /**
     * Key shared by the entry entity, the grid control, the client column metadata and the
     * entity-type lookup, so all of them must use this same value.
     */
    public static final String ENTRYENTITY = "entryentity";
    /**
     * 日志记录
     */
    private static final Log log = LogFactory.getLog(SuppDemAdjustEntryPlugin.class);

    /**
     * Property names being written by propertyChanged itself; a key is held only between its add
     * and remove around one setValue call, so the set is empty outside that handler.
     */
    private final Set<String> keyList = new HashSet<String>(16);

    /**
     * 供需调整，用于查询出基本信息与日期汇总信息
     *
     * @param evt 参数对象
     */
    public void createNewData(final BizDataEventArgs evt) {
        // Builds a fresh data entity of the model's type, fills its entry from the loaded bills,
        // and hands it to the form only at the end through evt.setDataEntity.
        final IFormView view = this.getView();

        // 显示正在查询过程
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在查询...", "SuppDemAdjustEntryPlugin_0", "scmc-pm-forecast", new Object[0])));

        // 查询分割结果
        final DynamicObject[] data = this.getBillAdjustData(view.getFormShowParameter());
        // With no filter passed, getBillAdjustData returns null and the method returns without
        // calling setDataEntity, so no entity built here is used.
        if (data == null) {
            return;
        }

        final FormShowParameter formShowParameter = view.getFormShowParameter();

        // Same JSON that getDateSet reads, parsed here as an ordered list; it names the dated
        // fields SupplyDemandHelper.invokeDynamicEntry reads quantities for.
        final String dateJson = (String) formShowParameter.getCustomParam("detail_no");  // 获取所有日期
        final List<String> fieldsList = (List<String>) SerializationUtils.fromJsonString(dateJson, ArrayList.class);

        // 展示详细进度
        view.showProgressLoading(new LocaleString(ResManager.loadKDString("正在加载...", "SuppDemAdjustEntryPlugin_1", "scmc-pm-forecast", new Object[0])), 0);

        // 需要写入实体的实体对象
        final DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        final DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection(ENTRYENTITY);

        // 处理分割结果数据，缺口标记由供应商、物料、分割结果单号组成
        final List<String> gapList = new ArrayList<>();
        // Each bill is processed on its own and gapList is reset per bill, which cannot lose
        // matches because every gap key already includes the bill number.
        for (DynamicObject object : data) {
            gapList.clear();

            final String planCalcNum = object.getString("plancalcnum");
            final DynamicObject org = object.getDynamicObject("org");
            final DynamicObjectCollection collection = object.getDynamicObjectCollection("resultentry");

            try {
                // 获取过滤条件参数
                final List<String> issuppcollaList = (List<String>) formShowParameter.getCustomParam("param_filter_issuppcolla");
                // Each status filter arrives as a list and only its first element is used; a null
                // or empty list leaves the value null, which turns that filter off.
                String issuppcolla = null;
                if ((issuppcollaList != null) && (issuppcollaList.size() > 0)) {
                    issuppcolla = issuppcollaList.get(0);
                }

                final List<String> buyerStatusList = (List<String>) formShowParameter.getCustomParam("param_filter_buyerstatus");
                String buyerstatus = null;
                if ((buyerStatusList != null) && (buyerStatusList.size() > 0)) {
                    buyerstatus = buyerStatusList.get(0);
                }

                final List<String> supplierstatusList = (List<String>) formShowParameter.getCustomParam("param_filter_supplierstatus");
                String supplierstatus = null;
                if ((supplierstatusList != null) && (supplierstatusList.size() > 0)) {
                    supplierstatus = supplierstatusList.get(0);
                }

                // The material filter applies only when both id and number are passed; see the
                // check in the row loop below.
                final String materialId = (String) formShowParameter.getCustomParam("param_filter_materialId");
                final String materialNumber = (String) formShowParameter.getCustomParam("param_filter_materialNumber");

                // 判断是否存在缺口
                final boolean existsGap = (Boolean) formShowParameter.getCustomParam("param_filter_existsgap");
                // First pass collects keys of supplier-material-bill groups with a gap: a demand
                // row (subtype D) with at least one negative dated quantity. Example: a D row with
                // day3 = -5 and all other days positive still adds its key.
                if (existsGap) {
                    for (DynamicObject dynamicObject : collection) {
                        if (dynamicObject == null) {
                            continue;
                        }

                        // A missing supplier, material or parent bill leaves that part of the key
                        // empty instead of skipping the row.
                        String supplierid = "";
                        final DynamicObject supplier = dynamicObject.getDynamicObject("supplier");
                        if (supplier != null) {
                            supplierid = supplier.getString("masterid");
                        }

                        String masterid = "";
                        final DynamicObject materiel = dynamicObject.getDynamicObject("material");
                        if (materiel != null) {
                            masterid = materiel.getString("masterid.id");
                        }

                        String billno = "";
                        final DynamicObject parentDynamicObject = (DynamicObject) dynamicObject.getParent();
                        if (parentDynamicObject != null) {
                            billno = parentDynamicObject.getString("billno");
                        }
                        // 获取按日期的数量，用于校验是否存在缺口
                        final Map<String, BigDecimal> dateQtyMap = SupplyDemandHelper.invokeDynamicEntry(dynamicObject, fieldsList);

                        // 判断“供需调整”状态是否为“需求”
                        final String subtype = (String) dynamicObject.get("subtype");
                        if ("D".equals(subtype)) {
                            boolean hasNegativeQty = false;
                            for (Map.Entry<String, BigDecimal> entry : dateQtyMap.entrySet()) {
                                final BigDecimal value = entry.getValue();
                                if ((value != null) && (value.compareTo(new BigDecimal(0)) < 0)) {
                                    hasNegativeQty = true;
                                    break;
                                }
                            }
                            if (hasNegativeQty) {
                                // This key format must match the one built in the second loop, or
                                // the gap filter would drop every row.
                                final String key = supplierid + "-" + masterid + "-" + billno;
                                if (!gapList.contains(key)) {
                                    gapList.add(key);
                                }
                            }
                        }
                    }
                }

                // 向实体添加数据
                final int collectionSize = collection.size();
                // Second pass: each result row is checked against every active filter in turn, and
                // the first one it fails skips the row with continue.
                for (int i = 0; i < collectionSize; i++) {
                    final DynamicObject dynamicObject = collection.get(i);
                    // 过滤是否协同供应
                    final DynamicObject supplier = dynamicObject.getDynamicObject("supplier");
                    // Rows without a supplier are not checked for collaboration and pass this
                    // filter.
                    if (supplier != null) {
                        final String iscolla = supplier.getString("issuppcolla");
                        if ((issuppcolla != null) && !issuppcolla.equals(iscolla)) {
                            continue;
                        }
                    }
                    // 过滤物料及是否缺口
                    final DynamicObject material = dynamicObject.getDynamicObject("material");
                    final DynamicObject splitResult = (DynamicObject) dynamicObject.getParent();
                    if (material != null) {
                        final String masterid = material.getString("masterid.id");
                        final String masterNumber = material.getString("masterid.number");
                        // A row is dropped only when both its master id and its master number
                        // differ from the filter, so matching either keeps it. Example: filter id
                        // "100", number "M-01"; a row with id "100" and number "M-02" is kept.
                        if ((materialId != null) && (materialNumber != null)
                                && !materialId.equals(masterid) && !materialNumber.equals(masterNumber)) {
                            continue;
                        }
                    }
                    // The whole group is kept, so supply rows of a supplier-material-bill whose
                    // demand row has a negative quantity appear along with that demand row; rows
                    // lacking supplier or material bypass this filter.
                    if (existsGap && (supplier != null) && (material != null)) {
                        final String key = supplier.getString("masterid") + "-" + material.getString("masterid.id") + "-" + splitResult.getString("billno");
                        if (!gapList.contains(key)) {
                            continue;
                        }
                    }
                    // 过滤买家状态
                    final String operateStatus = (String) dynamicObject.get("operatestatus");
                    if ((buyerstatus != null) && !buyerstatus.equals(operateStatus)) {
                        continue;
                    }
                    // 过滤供应商状态
                    final String replyStatus = (String) dynamicObject.get("replystatus");
                    if ((supplierstatus != null) && !supplierstatus.equals(replyStatus)) {
                        continue;
                    }

                    // 数据过滤完成后，添加数据
                    final DynamicObject entryRow = entryRows.addNew();
                    if (supplier != null) {
                        entryRow.set("issuppcolla", supplier.getString("issuppcolla"));
                        entryRow.set("supplierid", supplier.getString("masterid"));
                    }
                    entryRow.set("entryid", dynamicObject.getPkValue());  // 分割结果明细id
                    entryRow.set("material", material);
                    if (material != null) {
                        entryRow.set("materialname", material.getString("masterid.name"));
                        // Stores the material's own id, unlike the master id ("masterid.id") used
                        // for filtering and gap keys above.
                        entryRow.set("materialmasterid", material.getLong("id"));  // 保存物料id
                    }

                    // Bill-level values (split date, bill number, plan calculation number,
                    // purchasing org) are repeated on every row taken from the same bill.
                    entryRow.set("splitdate", splitResult.getDate("splitdate"));
                    entryRow.set("billno", splitResult.getString("billno"));
                    entryRow.set("plancalcnumber", planCalcNum);
                    entryRow.set("purorg", org);
                    entryRow.set("baseunit", dynamicObject.get("baseunit"));
                    entryRow.set("status", dynamicObject.get("status"));
                    entryRow.set("supplier", dynamicObject.get("supplier"));
                    entryRow.set("minpackageqty", dynamicObject.get("minpackageqty"));
                    entryRow.set("minorderbaseqty", dynamicObject.get("minorderbaseqty"));
                    entryRow.set("replydate", dynamicObject.get("replydate"));
                    entryRow.set("operatedate", dynamicObject.get("operatedate"));
                    entryRow.set("type", dynamicObject.get("type"));
                    entryRow.set("subtype", dynamicObject.get("subtype"));
                    entryRow.set("operatestatus", dynamicObject.get("operatestatus"));
                    entryRow.set("replystatus", dynamicObject.get("replystatus"));
                    // 获取每条分割结果按照日期的数量
                    final Map<String, BigDecimal> dateQtyMap = SupplyDemandHelper.invokeDynamicEntry(dynamicObject, fieldsList);

                    //在下面循环遍历设置值时统一进行处理
                    if ("D".equals(dynamicObject.get("subtype"))) {
                        // For demand rows each countweek1..4 takes the day7, day14, day21 and
                        // day28 quantity; propertyChanged applies the same mapping when it
                        // recalculates. A day key absent from the map makes the week value null.
                        dateQtyMap.put("countweek1", dateQtyMap.get("day7"));
                        dateQtyMap.put("countweek2", dateQtyMap.get("day14"));
                        dateQtyMap.put("countweek3", dateQtyMap.get("day21"));
                        dateQtyMap.put("countweek4", dateQtyMap.get("day28"));
                    }

                    // Map keys become row property names, so each must exist on the entity type
                    // that getEntityType registers from the same date list.
                    dateQtyMap.forEach(entryRow::set);

                    // 显示加载进度
                    if (i % 100 == 0) {
                        // Progress is reported at i = 0, 100, 200 and so on, as a percentage of
                        // the current bill's rows, and restarts from 0 for every bill. Example: i
                        // = 200 of 500 rows gives 40.
                        final String tip = String.format(ResManager.loadKDString("正在加载%1$s%2$s条", "SuppDemAdjustEntryPlugin_2", "scmc-pm-forecast", new Object[0]), i, collectionSize);
                        final int progress = (i * 100) / collectionSize;
                        view.showProgressLoading(new LocaleString(tip), progress);
                    }
                }
            } catch (final Exception e) {
                // Any failure hides the loading mask, logs, and aborts the whole load by
                // rethrowing as KDException; setDataEntity is never reached, so rows already added
                // are discarded.
                this.getView().hideLoading();
                log.info("初始化数据出现异常：" + e.getLocalizedMessage());
                throw new KDException(new ErrorCode("", e.getLocalizedMessage()), e.getLocalizedMessage(), e);
            }
        }
        evt.setDataEntity(dataEntity);
    }

    @Override
    public void registerListener(final EventObject e) {
        // Registers this plugin for entry-grid bind events, which re-lock rows whenever a page is
        // bound, and for row clicks.
        super.registerListener(e);
        final EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addDataBindListener(this);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName().toLowerCase(Locale.ENGLISH);
        // Keys are added to this set just before this handler writes them itself and removed
        // after that write, so only the nested change event raised by the write returns here.
        if (this.keyList.contains(key)) {
            return;
        }

        // Only the first change-set entry is used. Rows are read as a group: rowIndex-2 holds the
        // original demand, rowIndex the edited adjustment, and rowIndex+1 the row that receives
        // the computed values.
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        final EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // Column keys in grid order; recalculation starts at the edited column and walks every
        // column to its right, because each result depends on the result of the column before.
        final List<String> properties = this.getContainerProperties(entryGrid);
        final int indexOfKey = properties.indexOf(key);

        // Worked example: day1 original 100, adjusted 80 gives 80 - 100 + 0 = -20; day2 original
        // 50, adjusted 60 gives 60 - 50 + (-20) = -10, so a shortfall carries forward until later
        // adjustments cover it.
        for (int i = indexOfKey; i < properties.size(); i++) {
            final String keyNext = properties.get(i);
            // 原需求
            BigDecimal requestNext = (BigDecimal) this.getModel().getValue(keyNext, rowIndex - 2);
            requestNext = (requestNext == null) ? BigDecimal.ZERO : requestNext;
            // 调整
            BigDecimal adjustNext = (BigDecimal) this.getModel().getValue(keyNext, rowIndex);
            adjustNext = (adjustNext == null) ? BigDecimal.ZERO : adjustNext;
            // 已满足需求
            BigDecimal lastNeeded;
            // day1 starts with no carried balance; every other column carries the previous
            // column's value from row rowIndex+1, which the previous loop pass has just written
            // when that row is a demand row.
            if ("day1".equals(keyNext)) {
                lastNeeded = BigDecimal.ZERO;
            } else {
                lastNeeded = (BigDecimal) this.getModel().getValue(properties.get(i - 1), rowIndex + 1);
                lastNeeded = (lastNeeded == null) ? BigDecimal.ZERO : lastNeeded;
            }

            // 感应计算待满足需求，计算公式=调整-原需求+已满足需求
            final BigDecimal neededNext = adjustNext.subtract(requestNext).add(lastNeeded);

            // 如果“供需调整”状态=“需求”，则赋值待满足需求
            final String subtypeNext = (String) this.getModel().getValue("subtype", rowIndex + 1);
            // Nothing is written when the row below is not a demand row, yet the loop still runs
            // over all remaining columns.
            if ("D".equals(subtypeNext)) {
                this.keyList.add(keyNext);
                // Week-summary columns are copied rather than computed: countweekN takes
                // day7/14/21/28 of the same row, matching createNewData, and that copied value
                // then serves as lastNeeded for the next column.
                if ("countweek1".equals(keyNext)) {
                    this.getModel().setValue(keyNext, this.getModel().getValue("day7", rowIndex + 1), rowIndex + 1);
                } else if ("countweek2".equals(keyNext)) {
                    this.getModel().setValue(keyNext, this.getModel().getValue("day14", rowIndex + 1), rowIndex + 1);
                } else if ("countweek3".equals(keyNext)) {
                    this.getModel().setValue(keyNext, this.getModel().getValue("day21", rowIndex + 1), rowIndex + 1);
                } else if ("countweek4".equals(keyNext)) {
                    this.getModel().setValue(keyNext, this.getModel().getValue("day28", rowIndex + 1), rowIndex + 1);
                } else {
                    this.getModel().setValue(keyNext, neededNext, rowIndex + 1);
                }
                this.keyList.remove(keyNext);
            }
        }

        // 重新加载分录
        this.getView().updateView(ENTRYENTITY);
        // The entry is refreshed once after all writes rather than per cell, and row locks,
        // colours and the selection are applied again afterwards.
        this.lockRow();
        // 选中当前点击行
        // 重新加载分录，会导致选择行消失，需在更新完分录数据后重新选择
        entryGrid.selectRows(rowIndex, true);
    }

    /**
     * Returns the keys of the container's child controls in their listed order, so propertyChanged
     * can use list positions as column order.
     */
    private List<String> getContainerProperties(final Container container) {
        final List<Control> items = container.getItems();
        final List<String> properties = new ArrayList<>(items.size());
        for (final Control control : items) {
            properties.add(control.getKey());
        }
        return properties;
    }

    @Override
    public void entryGridBindData(final EntryGridBindDataEvent e) {
        // Runs whenever the grid binds data, including page changes, so row locks and colours
        // follow the rows now shown.
        this.lockRow();
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // Marks the identifying columns as fixed so they stay in place beside the many date
        // columns.
        entryGrid.setColumnProperty("material", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("materialname", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("subtype", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("suppliername", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("supplier", "isFixed", Boolean.TRUE);
        this.lockRow();

        // 锁定前四周
        final Set<String> firstFourWeeks = SupplyDemandHelper.obtainLockFields();
        // Column-level lock, separate from lockRow's row locks: each field returned by
        // obtainLockFields gets the grid column property "l" set to true.
        for (final String week : firstFourWeeks) {
            entryGrid.setColumnProperty(week, "l", Boolean.TRUE);
        }
        // Closes the loading mask opened in createNewData once binding has finished.
        this.getView().hideLoading();
    }

    /**
     * 设置行锁定，将供需调整不为C的行进行锁定，为C的行设置背景色，并且分页数据总是重新进行锁定
     */
    private void lockRow() {
        // endIndex is the end of the current page, capped at the row count. Example: page 2, 50
        // rows per page, 120 rows gives startIndex 50 and endIndex 100.
        final int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        final EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        final AbstractGrid.GridState entryState = entryGrid.getEntryState();
        final int startIndex = (entryState.getCurrentPageIndex() - 1) * entryGrid.getPageRow();
        final int endIndex = Math.min(startIndex + entryGrid.getPageRow(), entryRowCount);
        final ArrayList<Integer> rowIndexsCon = new ArrayList<>();
        final ArrayList<Integer> rowIndexsColor = new ArrayList<>();


        // The scan starts at row 0, so rows on earlier pages are classified as well; each row
        // below endIndex lands in exactly one of the two lists.
        for (int i = 0; i < endIndex; i++) {
            final DynamicObject dobj = entryEntity.get(i);
            final String subtype = dobj.getString("subtype");
            // Any subtype other than C, including null, puts the row in the lock list; C rows stay
            // editable and are shaded instead.
            if (!"C".equals(subtype)) {
                rowIndexsCon.add(i);
            } else {
                rowIndexsColor.add(i);
            }
        }

        // The lists are copied into int arrays because setRowLock and setRowBackcolor take arrays
        // of row indexes.
        final int[] rowIndexs = new int[rowIndexsCon.size()];
        for (int i = 0; i < rowIndexsCon.size(); i++) {
            rowIndexs[i] = rowIndexsCon.get(i);
        }

        final int[] rowIndexs_color = new int[rowIndexsColor.size()];
        for (int i = 0; i < rowIndexsColor.size(); i++) {
            rowIndexs_color[i] = rowIndexsColor.get(i);
        }

        entryGrid.setRowLock(true, rowIndexs);
        entryGrid.setRowBackcolor("#F8F8FF", rowIndexs_color);
    }

    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The date set comes from the event's show parameter; without "detail_no" no dynamic
        // column metadata is sent.
        final FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        final Set<String> dateSet = this.getDateSet(formShowParameter);
        if (dateSet == null) {
            return;
        }

        final EntryAp entryAp = this.createDynamicEntryAp(dateSet, formShowParameter.getFormId());
        final Map<String, Object> entryMap = new HashMap<>();
        entryMap.put("id", ENTRYENTITY);
        // Only the columns of the built entry, including the appended date fields, are sent as
        // client metadata for the entry control.
        entryMap.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(entryMap);
    }

    /**
     * Registers one quantity property per date on a clone of the original entity type, so the
     * model can hold the dynamic columns while the original type stays unchanged.
     */
    public void getEntityType(final GetEntityTypeEventArgs e) {
        final IFormView view = this.getView();
        final FormShowParameter formShowParameter = view.getFormShowParameter();
        final Set<String> dateSet = this.getDateSet(formShowParameter);
        if (dateSet == null) {
            return;
        }

        // Maps each date text to its property name; createDynamicEntryAp uses the same mapping for
        // field keys, so model properties and grid columns line up.
        final Map<String, String> obtainFields = SupplyDemandHelper.obtainFields(dateSet);

        final MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (final CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("SuppDemAdjustEntryPlugin", exp.getMessage()));
        }
        final EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRYENTITY);

        for (final String date : dateSet) {
            final QtyProp qtyProp = new QtyProp();
            qtyProp.setName(obtainFields.get(date));
            qtyProp.setDisplayName(new LocaleString(date));
            qtyProp.setDbIgnore(true); // 动态属性不进行持久化处理
            entryType.registerSimpleProperty(qtyProp);
        }
        e.setNewEntityType(newMainType);

        // The grid's runtime child controls are replaced by the built ones, so
        // getContainerProperties in propertyChanged sees the dynamic columns in order.
        final EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        final EntryAp entryAp = this.createDynamicEntryAp(dateSet, formShowParameter.getFormId());
        final List<Control> newItems = ((Container) entryAp.buildRuntimeControl()).getItems();
        for (final Control item : newItems) {
            item.setView(view);
        }
        final List<Control> items = entryGrid.getItems();
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public void onGetControl(final OnGetControlArgs e) {
        super.onGetControl(e);
        // Any key containing "day" or "week", countweek keys included, gets a QtyEdit bound to
        // this entry, so the date columns added at runtime resolve to quantity editors.
        final String key = e.getKey();

        // 当控件字段key中包含day或week，进行控件替换处理
        if (StringUtils.contains(key, "day") || StringUtils.contains(key, "week")) {
            final QtyEdit qtyEdit = new QtyEdit();
            qtyEdit.setKey(key);
            qtyEdit.setEntryKey(ENTRYENTITY);
            qtyEdit.setView(this.getView());
            e.setControl(qtyEdit);
        }
    }

    private EntryAp createDynamicEntryAp(final Set<String> dateSet, final String formId) {
        final Map<String, String> obtainFields = SupplyDemandHelper.obtainFields(dateSet);

        EntryAp entryAp = new EntryAp();
        entryAp.setKey(ENTRYENTITY);

        // Reads the runtime form and entity metadata for formId and binds them, so the new
        // quantity fields can reference the entity metadata.
        final String entityId = MetadataDao.getIdByNumber(formId, MetaCategory.Entity);
        final FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        final EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        formmeta.bindEntityMetadata(entitymeta);

        // Starts from the entry layout stored in the form when there is one; otherwise the blank
        // EntryAp created above is used.
        for (final ControlAp<?> ap : formmeta.getItems()) {
            if (StringUtils.equals(ENTRYENTITY, ap.getKey())) {
                entryAp = (EntryAp) ap;
                break;
            }
        }

        final List<ControlAp<?>> items = entryAp.getItems();

        // Appends one quantity column per date, in the set's iteration order, which for the
        // LinkedHashSet from getDateSet is the order of "detail_no".
        for (final String date : dateSet) {
            final String keyid = obtainFields.get(date);// 获得字段
            final EntryFieldAp entryFieldAp = new EntryFieldAp();
            entryFieldAp.setId(keyid);
            entryFieldAp.setKey(keyid);
            entryFieldAp.setName(new LocaleString(date));
            // Makes edits to the column raise propertyChanged, which drives the balance
            // recalculation.
            entryFieldAp.setFireUpdEvt(true);
            final QtyField qtyField = new QtyField();
            qtyField.setId(keyid);
            qtyField.setKey(keyid);
            qtyField.setZeroShow(true);
            // Data scope "[0,]" with scale 0 defines whole, non-negative quantities, and zero is
            // displayed rather than left blank.
            qtyField.setDataScope("[0,]");
            qtyField.setEntityMetadata(entitymeta);
            qtyField.setScale(0);
            entryFieldAp.setField(qtyField);
            items.add(entryFieldAp);
        }
        return entryAp;
    }

    /**
     * Parses "detail_no" into a LinkedHashSet, keeping JSON order and dropping duplicate dates;
     * returns null when the parameter is blank, which makes both metadata hooks skip their work.
     */
    protected Set<String> getDateSet(final FormShowParameter formShowParameter) {
        final String dateJson = (String) formShowParameter.getCustomParam("detail_no");  // 获取要显示的日期
        if (StringUtils.isBlank(dateJson)) {
            return null;
        }

        return (Set<String>) SerializationUtils.fromJsonString(dateJson, LinkedHashSet.class);
    }

    /**
     * 获取要汇总的分割结果
     *
     * @param formShowParameter 传入的参数
     */
    private DynamicObject[] getBillAdjustData(final FormShowParameter formShowParameter) {
        // Each element is a serialized QFilter; a missing or empty list returns null, which stops
        // createNewData before any rows are built.
        final List<String> filterStrList = (List<String>) formShowParameter.getCustomParam("param_filter");

        if (CollectionUtils.isEmpty(filterStrList)) {
            return null;
        }
        final QFilter[] filters = filterStrList.stream().map(QFilter::fromSerializedString)
                .toArray(QFilter[]::new);

        log.info("过滤条件：" + SerializationUtils.toJsonString(filters));

        // The selected fields must include everything createNewData reads from the bill and its
        // result entries, since only these properties are loaded.
        final String selectProperties = "billno,org,plancalcnum,splitstatus,startdate,splitdate,publishdate,resulttext,"
                + "resultentry.material,resultentry.materialmasterid,resultentry.baseunit,resultentry.status,resultentry.supplier,resultentry.minpackageqty,resultentry.minorderbaseqty,"
                + "resultentry.replystatus,resultentry.replydate,resultentry.operatestatus,resultentry.operatedate,"
                + "resultentry.type, resultentry.subtype ";
        final StringBuilder select = new StringBuilder(selectProperties);

        // Appends day1..day28 and week1..week75, 103 dated quantity fields of the result entry.
        for (int i = 1; i <= 28; i++) {
            select.append(",resultentry.day").append(i);
        }

        for (int i = 1; i <= 75; i++) {
            select.append(",resultentry.week").append(i);
        }

        log.info("查询SQL ->" + select);
        // Loads the matching bills with only the selected properties, applying every filter in the
        // array.
        return BusinessDataServiceHelper.load("pm_splitresult", select.toString(), filters);
    }
}
