/*
 * Reads the first sheet of an .xlsx stream with Apache POI into rows of cell text.
 * convertExcelToList loads the whole workbook, fixes the row width from the first row present, and
 * turns each cell into a string through getCellText. Rows whose cells are all blank are dropped.
 * The workbook is closed before the rows are returned.
 */
package kd.scmc.pm.forecastplan.business.excel;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <p>
 * Excel读取工具类
 */
public class FastExcelUtils {

    /**
     * <p>
     * 读取第一个sheet的全部行（含隐藏的标识行），单元格转为文本：整数不带".0"，日期为yyyy-MM-dd；
     * 每行补齐到首行的列数，空行跳过
     * @param inputStream Excel文件流
     * @return 行列文本
     */
    public static List<List<String>> convertExcelToList(InputStream inputStream) throws IOException {
        List<List<String>> rows = new ArrayList<>(16);
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            // -1 means no row has been seen yet.
            int width = -1;
            for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                if (width < 0) {
                    // getLastCellNum is -1 for a row without cells, hence the clamp to 0.
                    width = Math.max(row.getLastCellNum(), 0);
                }
                List<String> cells = new ArrayList<>(width);
                boolean blank = true;
                // Short rows are padded with empty strings up to the first row's width, but a
                // longer row keeps all its cells, so a row can be wider than the header.
                for (int j = 0; j < Math.max(width, row.getLastCellNum()); j++) {
                    String text = getCellText(row.getCell(j));
                    blank = blank && text.trim().isEmpty();
                    cells.add(text);
                }
                // Skipped null and blank rows mean list positions need not match sheet row
                // numbers.
                if (!blank) {
                    rows.add(cells);
                }
            }
        }
        return rows;
    }

    private static String getCellText(Cell cell) {
        if (cell == null) {
            return "";
        }
        // A formula is read through its cached result type, and the value getters then return that
        // cached value.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
                }
                // Going through BigDecimal turns 1.50 into 1.5. It turns 100.0 into 1E+2 with
                // scale -2, which setScale(0) brings back to a plain 100.
                BigDecimal value = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
                return value.scale() < 0 ? value.setScale(0).toPlainString() : value.toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case STRING:
                return cell.getStringCellValue();
            // Blank and error cells, and any other type, read as an empty string.
            default:
                return "";
        }
    }
}
