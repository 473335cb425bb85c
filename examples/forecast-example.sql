-- Seed data of the example: an org, a user, units, two materials, a supplier, a purchasing group
-- with the user as operator, and a default scheme of 7 days then 4 weeks.
insert into t_org_org (fid, fnumber, fname) values (200000000001, 'BJ01', '北京采购中心');
insert into t_sec_user (fid, fnumber, fname) values (200000000010, 'li.lei', '李雷');
insert into t_bd_measureunits (fid, fnumber, fname, fenable) values (200000000101, 'PCS', '个', '1');
insert into t_bd_measureunits (fid, fnumber, fname, fenable) values (200000000102, 'KG', '千克', '1');
insert into t_bd_material (fid, fnumber, fname, fenable, fmasteridid, fbaseunitid) values (200000000201, 'M-BOLT', '螺栓', '1', 200000000201, 200000000101);
insert into t_bd_material (fid, fnumber, fname, fenable, fmasteridid, fbaseunitid) values (200000000202, 'M-STEEL', '钢材', '1', 200000000202, 200000000102);
insert into t_bd_supplier (fid, fnumber, fname, fenable, fmasterid, fissuppcolla) values (200000000301, 'S-ACME', '艾克米', '1', 200000000301, '1');
insert into t_bd_operatorgroup (fid, fnumber, fname, fenable, foperatorgrouptype) values (200000000501, 'CG-BJ', '北京采购组', '1', 'CGZ');
insert into t_bd_operatorgroupentry (fentryid, fid, fseq, foperatorid, foperatornumber, foperatorname, finvalid) values (200000000511, 200000000501, 1, 200000000010, 'OP-LI', '李雷', '0');
insert into t_pm_fplanscheme (fid, fnumber, fname, fenable, fisdefault, fdisplaygap) values (200000000401, 'DW', '日周方案', '1', '1', '1');
insert into t_pm_fplanschemeentry (fentryid, fid, fseq, ftimeunit, fperiods) values (200000000411, 200000000401, 1, 'D', 7);
insert into t_pm_fplanschemeentry (fentryid, fid, fseq, ftimeunit, fperiods) values (200000000412, 200000000401, 2, 'W', 4);
