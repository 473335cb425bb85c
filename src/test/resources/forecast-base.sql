-- Base data for the tests: one org and user, units, materials, a supplier and four schemes.
insert into t_org_org (fid, fnumber, fname) values (100000000001, 'ORG01', '采购组织一');
insert into t_sec_user (fid, fnumber, fname) values (100000000010, 'U01', '张三');
insert into t_bd_measureunits (fid, fnumber, fname, fenable) values (100000000101, 'PCS', '个', '1');
insert into t_bd_measureunits (fid, fnumber, fname, fenable) values (100000000102, 'BOX', '箱', '1');
insert into t_bd_material (fid, fnumber, fname, fenable, fmasteridid, fbaseunitid) values (100000000201, 'MAT01', '螺丝', '1', 100000000201, 100000000101);
insert into t_bd_material (fid, fnumber, fname, fenable, fmasteridid, fbaseunitid) values (100000000202, 'MAT02', '螺母', '1', 100000000202, 100000000102);
insert into t_bd_supplier (fid, fnumber, fname, fenable, fmasterid, fissuppcolla) values (100000000301, 'SUP01', '供应商一', '1', 100000000301, '0');
-- S01: default, shows the gap; 3 days then 2 weeks.
insert into t_pm_fplanscheme (fid, fnumber, fname, fenable, fisdefault, fdisplaygap) values (100000000401, 'S01', '日周方案', '1', '1', '1');
insert into t_pm_fplanschemeentry (fentryid, fid, fseq, ftimeunit, fperiods) values (100000000411, 100000000401, 1, 'D', 3);
insert into t_pm_fplanschemeentry (fentryid, fid, fseq, ftimeunit, fperiods) values (100000000412, 100000000401, 2, 'W', 2);
-- S02: not default, no gap; 2 months.
insert into t_pm_fplanscheme (fid, fnumber, fname, fenable, fisdefault, fdisplaygap) values (100000000402, 'S02', '月方案', '1', '0', '0');
insert into t_pm_fplanschemeentry (fentryid, fid, fseq, ftimeunit, fperiods) values (100000000421, 100000000402, 1, 'M', 2);
-- S03: no periods, so no date columns.
insert into t_pm_fplanscheme (fid, fnumber, fname, fenable, fisdefault, fdisplaygap) values (100000000403, 'S03', '空方案', '1', '0', '0');
-- S04: disabled.
insert into t_pm_fplanscheme (fid, fnumber, fname, fenable, fisdefault, fdisplaygap) values (100000000404, 'S04', '停用方案', '0', '0', '1');
-- A purchasing group with the user as operator (OP01) and an invalid operator, and a sales group.
insert into t_bd_operatorgroup (fid, fnumber, fname, fenable, foperatorgrouptype) values (100000000501, 'CG01', '采购一组', '1', 'CGZ');
insert into t_bd_operatorgroup (fid, fnumber, fname, fenable, foperatorgrouptype) values (100000000502, 'XS01', '销售一组', '1', 'XSZ');
insert into t_bd_operatorgroupentry (fentryid, fid, fseq, foperatorid, foperatornumber, foperatorname, finvalid) values (100000000511, 100000000501, 1, 100000000010, 'OP01', '张三', '0');
insert into t_bd_operatorgroupentry (fentryid, fid, fseq, foperatorid, foperatornumber, foperatorname, finvalid) values (100000000512, 100000000501, 2, null, 'OP02', '李四', '1');
insert into t_bd_operatorgroupentry (fentryid, fid, fseq, foperatorid, foperatornumber, foperatorname, finvalid) values (100000000521, 100000000502, 1, 100000000010, 'OP03', '王五', '0');
-- MAT01 may also be counted in boxes.
insert into t_bd_multimeasureunit (fid, fmaterialid, funitid) values (100000000601, 100000000201, 100000000102);
