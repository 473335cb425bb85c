// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * The list export: the selected bills, afterQueryOfExport, an xlsx (title in row 1, field codes
 * in row 3 with entryentity_id, captions in row 4, one row per entry row below, all as text),
 * afterExportFile, then the download.
 */
final class ListExport {
    private ListExport() {
    }

    static void export(FormView view, DynamicObject[] bills) {
        AfterQueryOfExportEvent query = new AfterQueryOfExportEvent(bills);
        view.fire(p -> ((AbstractListPlugin) p).afterQueryOfExport(query));
        Meta.Form form = view.meta;
        Meta.Entity entry = form.entries.get("entryentity");
        List<String> codes = new ArrayList<>();
        List<String> captions = new ArrayList<>();
        List<Meta.Field> fields = new ArrayList<>();
        for (Meta.Field f : form.fields.values()) {
            column(f, f.key, codes, captions, fields);
        }
        for (Meta.Field f : entry.fields.values()) {
            column(f, entry.key + "." + f.key, codes, captions, fields);
        }
        codes.add(entry.key + "_id");
        captions.add("分录内码");
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet(form.caption);
            sheet.createRow(0).createCell(0).setCellValue(form.caption);
            sheet.createRow(1);
            write(sheet.createRow(2), codes);
            write(sheet.createRow(3), captions);
            int r = 4;
            for (DynamicObject bill : bills) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entry.key)) {
                    List<String> values = new ArrayList<>();
                    for (Meta.Field f : fields) {
                        values.add(text(f, form.fields.get(f.key) == f ? bill.get(f.key) : row.get(f.key)));
                    }
                    values.add(String.valueOf(row.getPkValue()));
                    write(sheet.createRow(r++), values);
                }
            }
            File file = Files.createTempFile("export", ".xlsx").toFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
            ExportFileEvent exported = new ExportFileEvent(file);
            view.fire(p -> ((AbstractListPlugin) p).afterExportFile(exported));
            String name = form.caption + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
            view.download(TempFiles.get().save(name, Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void column(Meta.Field f, String code, List<String> codes, List<String> captions, List<Meta.Field> fields) {
        if (f.exportable && f.stored()) {
            codes.add("basedata".equals(f.type) ? code + ".number" : code);
            captions.add(f.caption == null ? f.key : f.caption);
            fields.add(f);
        }
    }

    private static void write(Row row, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            row.createCell(i).setCellValue(values.get(i));
        }
    }

    private static String text(Meta.Field f, Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getString("number");
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if ("combo".equals(f.type)) {
            return f.items.getOrDefault(v.toString(), v.toString());
        }
        return v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).toPlainString() : v.toString();
    }
}
