/*
 * Reads the first sheet of an .xlsx upload into rows of cell text and maps selected grid rows to
 * whole four-row groups. Rows are kept in the static DATA list: convertEasyExcelToList clears and
 * refills it and returns that same list, so a later read or clearData empties what an earlier
 * caller received. Copy the rows if they must outlive the next read.
 */
package kd.scmc.pm.forecast.business.helper.excel;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <p>
 * 供需调整Excel工具类
 */
public class ExcelUtils {

    /** 一组分解结果的行数：本期需求、本期供应、采购员调整、本期缺口 */
    private static final int GROUP_SIZE = 4;

    /** 读取的Excel数据缓存 */
    private static final List<List<String>> DATA = new ArrayList<>(16);

    /**
     * <p>
     * 读取第一个sheet除标题行外的数据行，单元格转为文本（整数不带".0"），空单元格为null，空行跳过
     * @param inputStream Excel文件流
     * @return 数据行，存于缓存中，用后调用clearData清除
     */
    public static List<List<String>> convertEasyExcelToList(InputStream inputStream) throws IOException {
        // Clearing first drops rows of a previous read before this file's rows are added.
        DATA.clear();
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row head = sheet.getRow(sheet.getFirstRowNum());
            // The header's width sets the minimum row length; a missing header gives 0, so rows
            // then use their own length.
            int width = head == null ? 0 : head.getLastCellNum();
            for (int i = sheet.getFirstRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                List<String> cells = new ArrayList<>(width);
                boolean blank = true;
                // getLastCellNum is one past the last cell index, so it serves as an exclusive
                // bound; rows shorter than the header are padded with nulls, longer ones keep
                // their extra cells.
                for (int j = 0; j < Math.max(width, row.getLastCellNum()); j++) {
                    String text = getCellText(row.getCell(j));
                    blank = blank && text == null;
                    cells.add(text);
                }
                // Rows of only blank or empty cells are dropped, so DATA positions don't follow
                // sheet row numbers.
                if (!blank) {
                    DATA.add(cells);
                }
            }
        }
        return DATA;
    }

    private static String getCellText(Cell cell) {
        if (cell == null || cell.getCellType() == CellType.BLANK) {
            return null;
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            // 120.0 strips to 1.2E+2 with scale -1, and setScale(0) turns it back into "120";
            // 12.50 becomes "12.5".
            BigDecimal value = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
            return value.scale() < 0 ? value.setScale(0).toPlainString() : value.toPlainString();
        }
        // Booleans become "true" or "false"; other types are read as string cells, and an empty
        // string counts as no value.
        String text = cell.getCellType() == CellType.BOOLEAN ? String.valueOf(cell.getBooleanCellValue()) : cell.getStringCellValue();
        return text.isEmpty() ? null : text;
    }

    /**
     * <p>
     * 清除读取的Excel数据缓存
     */
    public static void clearData() {
        DATA.clear();
    }

    /**
     * <p>
     * 选中行所在的每组（4行）的全部行号，升序
     * @param selectRows 选中行号
     * @return key:序号，value:行号；无选中行时为空
     */
    public static Map<Integer, Integer> addNum(int[] selectRows) {
        TreeMap<Integer, Integer> rows = new TreeMap<>();
        for (int selectRow : selectRows) {
            // first is the group's first row: for row 6, 6 - 6 % 4 gives 4, so rows 4 to 7 are
            // added.
            int first = selectRow - selectRow % GROUP_SIZE;
            for (int i = first; i < first + GROUP_SIZE; i++) {
                // The TreeMap keeps rows sorted and drops repeats when several selected rows share
                // a group.
                rows.put(i, i);
            }
        }
        Map<Integer, Integer> result = new TreeMap<>();
        int position = 0;
        for (Integer row : rows.keySet()) {
            // Renumbers the sorted rows from 0: selecting rows 1 and 9 gives 0→0 to 3→3, then 4→8
            // to 7→11.
            result.put(position++, row);
        }
        return result;
    }
}
