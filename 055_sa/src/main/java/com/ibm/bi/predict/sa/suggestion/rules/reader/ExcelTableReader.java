/*
 * Reads named sheets of a spreadsheet workbook into string arrays. The workbook is loaded once,
 * either from a file or given directly, and each read looks its sheet up by name. readTable can
 * first check the header width, then turns every later row into a fixed-width array. Numeric cells
 * become Double text, other cells become trimmed string text, and absent cells become null.
 */
package com.ibm.bi.predict.sa.suggestion.rules.reader;

import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * This class is used to parse the Excel file with columns for the various rules parameters.
 */
public class ExcelTableReader implements ExcelReader {

    private static final Logger logger = PredictLoggerFactory.getLogger(ExcelTableReader.class);
    private Workbook workbook;

    /**
     * The input stream is closed once the workbook is built, and an IOException is logged and
     * rethrown unchecked.
     */
    public ExcelTableReader(File workbookFile) {
        this(workbookFromFile(workbookFile));
        logger.info("Read file: {}", workbookFile.getName());
    }

    public ExcelTableReader(Workbook workbook) {
        this.workbook = workbook;
    }

    @Override
    public String[] readRow(String sheetName, int rowIndex) {
        Row row = workbook.getSheet(sheetName).getRow(rowIndex);
        return readRow(row);
    }

	@Override
	public String[][] readTable(final String sheetName, final int width,
			final boolean hasHeader, final boolean missingColumnsNull) {
		Sheet sheet = workbook.getSheet(sheetName);
        // getLastRowNum is zero-based, so the header check runs only when at least one row follows
        // row 0. A sheet holding only a header skips it.
        if (hasHeader && sheet.getLastRowNum() > 0) {
            final String[] header = readRow(sheet.getRow(0));
        	// The header width comes from getLastCellNum, which is one past the last cell index.
        	// Header cells A to E give 5, which must equal width.
        	if (header.length != width) {
    			throw new IllegalStateException(String.format(
    					"Required table width to be %d, but header had width %d",
    					width, header.length));
        	}
        }
        return readRowsOfSheet(sheet, width, hasHeader, missingColumnsNull);
	}

    private String[][] readRowsOfSheet(Sheet sheet, int maxCols, boolean hasHeader, boolean nullMissingColumns) {

        // rowIterator yields only rows present in the sheet, so blank rows with no stored cells
        // are left out rather than returned as empty arrays.
        return StreamUtils.fromIterator(sheet.rowIterator())
                .skip(hasHeader ? 1 : 0)
                .map(row -> {
                    short numCells = row.getLastCellNum();
                    // A short row is rejected only when padding is off. With padding on, readRow
                    // fills positions past the last cell with null. Rows longer than maxCols are
                    // cut to maxCols either way.
                    if (numCells < maxCols && !nullMissingColumns) {
                        throw new IllegalStateException(String.format("%s @ %d: Expected row of length %d, but was %d", sheet.getSheetName(), row.getRowNum(), maxCols, row.getLastCellNum()));
                    }
                    return readRow(row, maxCols);
                })
                .toArray(String[][]::new);
    }

    private String[] readRow(Row row) {
        return readRow(row, row.getLastCellNum());
    }

    private String[] readRow(Row row, int maxCols) {
        final String[] cells = new String[maxCols];
        for (int i = 0; i < maxCols; i++) {
            // getCell returns null for a position with no cell, which cellValue turns into a null
            // entry.
            cells[i] = cellValue(row.getCell(i));
        }
        return cells;
    }

    private String cellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        final CellType type = cell.getCellTypeEnum();
        if (type == CellType.NUMERIC) {
            // A whole number such as 1 comes out as "1.0", so callers that need an integer must
            // strip the fraction themselves.
            return Double.toString(cell.getNumericCellValue());
        } else {
            return cell.getRichStringCellValue().getString().trim();
        }
    }

    private static Workbook workbookFromFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return WorkbookFactory.create(in);
        } catch (IOException e) {
            logger.error("Unreadable File: {}", file.getPath(), e);
            throw new RuntimeException(e);
        }
    }

}
