-- Supply/demand data (after forecast-base.sql): the org purchases and produces; a second
-- supplier with collaboration; purchase info of MAT01 and MAT02; split results of plans MRP10
-- and MRP11 (rows in supplydemand-rows.sql).
update t_org_org set forgfunctions = ',02,04,' where fid = 100000000001;
insert into t_bd_supplier (fid, fnumber, fname, fenable, fmasterid, fissuppcolla) values (100000000302, 'SUP02', '供应商二', '1', 100000000302, '1');
insert into t_bd_materialpurinfo (fid, fmasteridid, fstatus, fenable) values (100000000701, 100000000201, 'C', '1'), (100000000702, 100000000202, 'C', '1');
insert into t_pm_splitresult (fid, fbillno, forgid, fplancalcnum, fsplitstatus, fstartdate, fcreatetime)
    values (100000000901, 'SR10', 100000000001, 'MRP10', 'C', '2024-01-01', '2024-01-01 10:00:00'),
           (100000000902, 'SR11', 100000000001, 'MRP11', 'A', '2024-01-01', '2023-12-01 10:00:00');
