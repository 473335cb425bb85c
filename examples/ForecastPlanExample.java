/*
 * Drives a forecast plan bill through a client the way a user would: create it, set header fields,
 * add entry rows, save, then reopen the saved bill by primary key and print a table. The saved
 * bill carries its own list of date column keys as JSON. That list drives both the printed header
 * and the per-row quantity reads, so date quantities are addressed by field keys that are date
 * strings.
 */
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.stub.Client;
import kd.bos.stub.FormView;

/**
 * The example: does the host's part with the stand-in's client. It opens a new forecast plan
 * bill, fills org and start date, adds two material rows with date quantities, saves, reopens the
 * saved bill and prints its rows with their date columns.
 */
public class ForecastPlanExample {
    public static void main(String[] args) {
        // load returns the client itself, so the SQL file is loaded before any bill is opened.
        Client client = new Client(200000000010L).load("examples/forecast-example.sql");

        FormView bill = client.openNew("pm_forecastplanbill");
        client.setValue(bill, "org", 200000000001L);
        client.setValue(bill, "planstartdate", "2024-07-01");
        client.invoke(bill, "newentry");
        // Row indexes passed to setValue must match where newentry placed the rows; the second
        // material is written to index 4, not 1.
        client.setValue(bill, "material", 200000000201L, 0);
        // The date string itself is the field key, so it has to be one of the bill's date columns
        // for the chosen plan start date.
        client.setValue(bill, "2024-07-01", 120, 0);
        client.setValue(bill, "2024-07-03", 80, 0);
        client.invoke(bill, "newentry");
        client.setValue(bill, "material", 200000000202L, 4);
        client.setValue(bill, "2024-07-08", 35, 4);
        client.invoke(bill, "save");

        // The key is read after save so that the bill is reopened from storage rather than reused
        // from memory.
        Object pk = bill.getModel().getDataEntity().getPkValue();
        FormView saved = client.open("pm_forecastplanbill", pk);
        IDataModel model = saved.getModel();
        // The date keys come back as a JSON array of strings; dates.get(0) is the first column,
        // printed as the start.
        List<String> dates = SerializationUtils.fromJsonStringToList((String) model.getValue("datecolumnjson_tag"), String.class);
        System.out.println("Bill " + model.getValue("billno") + " (id " + pk + "), scheme "
                + ((DynamicObject) model.getValue("forecastplanscheme")).getString("name") + ", from " + dates.get(0));
        StringBuilder head = new StringBuilder(String.format("%-4s %-5s %-8s %-6s", "seq", "type", "material", "unit"));
        dates.forEach(d -> head.append(String.format(" %10s", d)));
        System.out.println(head);
        // Each line prints seq, type, material and unit numbers, then one value per date key, in
        // the same order as the header.
        for (int i = 0; i < model.getEntryRowCount("entryentity"); i++) {
            DynamicObject material = (DynamicObject) model.getValue("material", i);
            DynamicObject unit = (DynamicObject) model.getValue("unit", i);
            StringBuilder line = new StringBuilder(String.format("%-4s %-5s %-8s %-6s", model.getValue("seq", i),
                    model.getValue("type", i), material.getString("number"), unit.getString("number")));
            for (String date : dates) {
                line.append(String.format(" %10s", ((java.math.BigDecimal) model.getValue(date, i)).toPlainString()));
            }
            System.out.println(line);
        }
    }
}
