package kd.scmc.pm.forecastplan.formplugin;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import kd.bos.stub.*;
import kd.scmc.pm.forecastplan.business.excel.FastExcelUtils;

class SmokeTest {
    @Test
    void smoke() throws Exception {
        Client c = new Client(100000000010L).load("forecast-base.sql");
        FormView v = c.openNew("pm_forecastplanbill");
        c.setValue(v, "org", 100000000001L);
        c.setValue(v, "planstartdate", "2024-01-01");
        c.invoke(v, "newentry");
        c.setValue(v, "material", 100000000201L, 0);
        c.setValue(v, "supplier", 100000000301L, 0);
        c.setValue(v, "2024-01-02", 5, 0);
        c.invoke(v, "save");
        c.invoke(v, "exportentry");
        Path f = c.lastDownload(v);
        System.out.println(f + " " + c.messages(v, "tip") + c.messages(v, "error"));
        for (List<String> row : FastExcelUtils.convertExcelToList(Files.newInputStream(f))) System.out.println(row);
        c.invoke(v, "importentry");
        FormView dlg = v.children().get(0);
        System.out.println("dialog " + dlg.getEntityId());
        c.upload(dlg, "attachmentpanelap", f);
        c.click(dlg, "btn_ok");
        System.out.println("closed " + dlg.isClosed() + " msgs " + dlg.messages().stream().map(Arrays::toString).reduce("", String::concat));
        for (int i = 0; i < v.getModel().getEntryRowCount("entryentity"); i++) System.out.println(v.getModel().getValue("type", i) + " " + v.getModel().getValue("material", i)+ " " + v.getModel().getValue("2024-01-02", i));
        FormView list = c.openList("pm_forecastplanbill");
        c.selectList(list, v.getModel().getDataEntity().getPkValue());
        c.invoke(list, "export");
        Path lf = c.lastDownload(list);
        System.out.println(lf + " " + list.messages().stream().map(Arrays::toString).reduce("", String::concat));
        for (List<String> row : FastExcelUtils.convertExcelToList(Files.newInputStream(lf))) System.out.println(row);
    }
}
