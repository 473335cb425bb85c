package kd.scmc.pm;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.scmc.pm.forecastplan.business.excel.FastExcelUtils;

/** Reading and editing the Excel files the forms let the user download, as the user would. */
public final class ExcelFiles {
    private ExcelFiles() {
    }

    public static List<List<String>> read(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            return FastExcelUtils.convertExcelToList(in);
        }
    }

    /** How many files POI keeps in its temp folder, such as the sheets of a streamed workbook. */
    public static long poiTempFiles() throws Exception {
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "poifiles");
        try (Stream<Path> files = Files.isDirectory(dir) ? Files.list(dir) : Stream.empty()) {
            return files.count();
        }
    }

    /** A copy of the file with the change made to its first sheet. */
    public static Path edit(Path file, Consumer<Sheet> change) throws Exception {
        Path copy = Files.createTempFile("edited", ".xlsx");
        try (InputStream in = Files.newInputStream(file); XSSFWorkbook book = new XSSFWorkbook(in);
             OutputStream out = Files.newOutputStream(copy)) {
            change.accept(book.getSheetAt(0));
            book.write(out);
        }
        return copy;
    }
}
