package com.ibm.bi.predict.source.decoration;

import com.ibm.bi.predict.source.Category;
import com.ibm.bi.predict.source.ColumnIdentifier;
import com.ibm.bi.predict.source.Row;

import java.util.List;
import java.util.Map;

/**
 * Entry point for decorating a data source at column and row level.
 */
public interface DataSourceDecorator extends Decorator {

  ColumnDecorator columnDecorator(int colIndex);

  RowDecorator rowDecorator(int col);

  RowDecorator rowDecorator();

  /** Decorator for dimension or column level, used to add categories and cell decorators */
  public interface ColumnDecorator extends Decorator {

    CategoryDecoration addCategory(String id);

    CategoryDecoration addCategory(Category category);

    List<CategoryDecoration> addCategories(Category... category);

    CellDecorator cellDecorator(int catIndex);
  }

  /** Decorator for cell level, used to add decorators only */
  public interface CellDecorator extends Decorator {}

  /** Decorator for metric level, used to add values */
  public interface RowDecorator extends Decorator {

    /**
     * Values are keyed by column identifier; the returned decoration exposes the new row and its
     * index.
     */
    RowDecoration addRow(Map<ColumnIdentifier, Number> values);

    /**
     * Counts only rows added through this decorator.
     */
    int addedRows();
  }

  /** Internal interface, used for build magic */
  public interface CategoryDecoration extends Decorator {

    /**
     * Position of the added category.
     */
    int index();

    Category category();
  }

  /** Internal interface, used for build magic */
  public interface RowDecoration extends Decorator {

    int index();

    Row row();
  }
}
