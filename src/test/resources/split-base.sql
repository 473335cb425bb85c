-- Forecast split data (after forecast-base.sql): MAT01/MAT02/MAT03 with purchase info, SUP01
-- (no collaboration) and SUP02 (collaboration), one quota 60/40 for MAT01 and MAT02, a source
-- list with a minimum order of 500 at SUP02 for MAT02, an open and a closed order, and eight bills;
-- MAT04's quota has two entries in effect, SUP01 at 60 in one and SUP02 at 40 in the other.
insert into t_bd_material (fid, fnumber, fname, fenable, fmasteridid, fbaseunitid) values (100000000203, 'MAT03', '垫片', '1', 100000000203, 100000000101);
insert into t_bd_material (fid, fnumber, fname, fenable, fmasteridid, fbaseunitid) values (100000000204, 'MAT04', '垫圈', '1', 100000000204, 100000000101);
insert into t_bd_supplier (fid, fnumber, fname, fenable, fmasterid, fissuppcolla) values (100000000302, 'SUP02', '供应商二', '1', 100000000302, '1');
insert into t_bd_materialpurinfo (fid, fmasteridid, fstatus, fenable) values (100000000701, 100000000201, 'C', '1'), (100000000702, 100000000202, 'C', '1'), (100000000703, 100000000203, 'C', '1'), (100000000704, 100000000204, 'C', '1');
insert into t_meta_entityobject (fid, fnumber, fname) values (100000000711, 'pm_purorderbill', '采购订单');
insert into t_pm_splitconstraint (fid, fnumber, fname, forgid, fconstrainttype, fsourcebillid, fsrcbillcontion_tag, fstatus)
    values (100000000721, 'SC01', '已审核订单', 100000000001, 'A', 100000000711, '{"conditions": [{"field": "billstatus", "cp": "=", "value": "C"}]}', 'C');
insert into t_pm_quota (fid, fstatus, fenable) values (100000000731, 'C', '1');
insert into t_pm_quota (fid, fstatus, fenable) values (100000000735, 'C', '1');
insert into t_pm_quotaentry (fentryid, fid, fseq, feffectdate, fexpirydate) values (100000000732, 100000000731, 1, '2000-01-01', '2099-12-31'),
    (100000000736, 100000000735, 1, '2000-01-01', '2099-12-31'), (100000000737, 100000000735, 2, '2000-01-01', '2099-12-31');
insert into t_pm_quotasubentry (fdetailid, fentryid, fseq, fsupplierid, fquotarate) values (100000000733, 100000000732, 1, 100000000301, 60), (100000000734, 100000000732, 2, 100000000302, 40),
    (100000000738, 100000000736, 1, 100000000301, 60), (100000000739, 100000000737, 1, 100000000302, 40);
insert into t_pm_quotaassign (fid, forgid, fmaterialid, fquotaid) values (100000000741, 100000000001, 100000000701, 100000000731), (100000000742, 100000000001, 100000000702, 100000000731),
    (100000000743, 100000000001, 100000000704, 100000000735);
insert into t_pm_sourcelist (fid, fnumber, forgid, fsupplierid, fstatus, fenable) values (100000000751, 'SL01', 100000000001, 100000000302, 'C', '1');
insert into t_pm_sourcelistentry (fentryid, fid, fseq, ftype, fmaterialid, fminbillbaseqty, fpackagebatchqty, feffectdate, fexpirydate)
    values (100000000752, 100000000751, 1, 'A', 100000000702, 500, 10, '2000-01-01', '2099-12-31');
-- SUP01 still has 30 of MAT01 to deliver in two days; SUP02 received 40 on a closed order.
insert into t_pm_purorderbill (fid, fbillno, fbillstatus, fclosestatus, forgid, fsupplierid, fcreatetime) values
    (100000000761, 'PO01', 'C', 'A', 100000000001, 100000000301, '2024-01-01'), (100000000763, 'PO02', 'C', 'B', 100000000001, 100000000302, '2024-02-01');
insert into t_pm_purorderbillentry (fentryid, fid, fseq, fmaterialid, fpromisedate, fbaseqty, freceivebaseqty, frowclosestatus, frowterminatestatus) values
    (100000000762, 100000000761, 1, 100000000701, dateadd('DAY', 2, current_date), 30, 0, 'A', 'A'),
    (100000000764, 100000000763, 1, 100000000701, '2024-02-10', 50, 40, 'B', 'A');
-- SR01: MAT01 (50, 50, week 100) and MAT03 (no quota, no order). SR02: failed before, MAT02.
-- SR03 has no org, SR04 no rows, SR05 no start date; SR06 has a row without MRP entry id.
-- SR07: MAT01 (50, 10, week 100). SR08: MAT04 (100).
insert into t_pm_splitresult (fid, fbillno, forgid, fplancalcnum, fsplitstatus, fstartdate, fcreatetime) values
    (100000000801, 'SR01', 100000000001, 'MRP01', 'A', current_date, current_date),
    (100000000802, 'SR02', 100000000001, 'MRP02', 'B', current_date, current_date),
    (100000000803, 'SR03', null, 'MRP03', 'A', current_date, current_date),
    (100000000804, 'SR04', 100000000001, 'MRP04', 'A', current_date, current_date),
    (100000000805, 'SR05', 100000000001, 'MRP05', 'A', null, current_date),
    (100000000806, 'SR06', 100000000001, 'MRP06', 'A', current_date, current_date),
    (100000000807, 'SR07', 100000000001, 'MRP07', 'A', current_date, current_date),
    (100000000808, 'SR08', 100000000001, 'MRP08', 'A', current_date, current_date);
insert into t_pm_mrpentry (fentryid, fid, fseq, fmrpentryid, fmrp_purorgid, fmrp_masterid, fmrp_baseunitid, fsplitstatus, fmrp_day1, fmrp_day2, fmrp_week1, fmrp_week2) values
    (100000000811, 100000000801, 1, 100000000911, 100000000001, 100000000201, 100000000101, 'A', 50, 50, 100, 0),
    (100000000812, 100000000801, 2, 100000000912, 100000000001, 100000000203, 100000000101, 'A', 10, 0, 0, 0),
    (100000000821, 100000000802, 1, 100000000921, 100000000001, 100000000202, 100000000102, 'A', 100, 0, 0, 100),
    (100000000831, 100000000803, 1, 100000000931, 100000000001, 100000000201, 100000000101, 'A', 10, 0, 0, 0),
    (100000000851, 100000000805, 1, 100000000951, 100000000001, 100000000201, 100000000101, 'A', 10, 0, 0, 0),
    (100000000861, 100000000806, 1, null, 100000000001, 100000000201, 100000000101, 'A', 10, 0, 0, 0),
    (100000000871, 100000000807, 1, 100000000971, 100000000001, 100000000201, 100000000101, 'A', 50, 10, 100, 0),
    (100000000881, 100000000808, 1, 100000000981, 100000000001, 100000000204, 100000000101, 'A', 100, 0, 0, 0);
