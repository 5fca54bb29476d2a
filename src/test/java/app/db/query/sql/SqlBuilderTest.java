/*
 * Runs the SQL builders' output on an in-memory SQLite database under Robolectric and checks both
 * the exact text and what SQLite does with it. Each test starts from a fresh table t with integer
 * primary key a and text column b. rows() turns a query's rows into strings with columns joined by
 * "|", so expected results read like "1|it's".
 */
package app.db.query.sql;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqlBuilderTest {
  private SQLiteDatabase db;

  @Before
  public void createTable() {
    // create(null) opens a new in-memory database, so every test starts with an empty table.
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE t (a INTEGER PRIMARY KEY, b TEXT)");
  }

  private List<String> rows(Object query) {
    List<String> rows = new ArrayList<>();
    try (Cursor cursor = db.rawQuery(query.toString(), null)) {
      while (cursor.moveToNext()) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++)
          row.append(i > 0 ? "|" : "").append(cursor.getString(i));
        rows.add(row.toString());
      }
    }
    return rows;
  }

  @Test
  public void insertUpdateDeleteRunOnSqliteWithQuotedText() {
    String insert = Insert.into("t").value("a", 1).value("b", "it's").toString();
    // The embedded quote is doubled, so SQLite stores the text as it's.
    assertEquals("INSERT INTO t(a, b) VALUES(1, 'it''s')", insert);
    db.execSQL(insert);
    db.execSQL(Insert.into("t").value("a", 2).value("b", null).toString());
    // INSERT … SELECT copies both rows with a + 10, adding keys 11 and 12.
    db.execSQL(Insert.into("t").columns("a", "b").appendStatement(Select.select(new RawExpression("a + 10"), "b").from("t")).toString());
    assertEquals(List.of("1|it's", "2|null", "11|it's", "12|null"), rows(Select.select().from("t")));

    String update = Update.update("t").set("b", "x").set("a", SqlFunction.abs2(-3)).toString();
    assertEquals("UPDATE t SET b = 'x', a = abs(-3)", update);
    // With no WHERE clause, every one of the four rows gets b = 'y'.
    db.execSQL(Update.replaceUpdate("t").set("b", "y").toString());
    assertEquals(List.of("y", "y", "y", "y"), rows(Select.select("b").from("t")));

    // Deletes keys 1 and 2 and leaves 11 and 12.
    String delete = Delete.from("t").where("a").lessThan(11).toString();
    assertEquals("DELETE FROM t WHERE a < 11", delete);
    db.execSQL(delete);
    assertEquals(List.of("11", "12"), rows(Select.select("a").from("t")));
    // Dropping a = abs(-3) avoids setting both remaining rows' primary key to 3, which would break
    // uniqueness; both rows get b = 'x', so DISTINCT yields one row.
    db.execSQL(update.replace(", a = abs(-3)", ""));
    assertEquals(List.of("x"), rows(Select.selectDistinct("b").from("t")));
  }

  @Test
  public void eachConflictClauseRendersAndRuns() {
    String[] clauses = {"ROLLBACK", "REPLACE", "IGNORE", "ABORT", "FAIL"};
    Insert[] inserts = {Insert.rollbackInto("t"), Insert.replaceInto("t"), Insert.ignoreInto("t"),
        Insert.abortInto("t"), Insert.failInto("t")};
    Update[] updates = {Update.rollbackUpdate("t"), Update.replaceUpdate("t"), Update.ignoreUpdate("t"),
        Update.abortUpdate("t"), Update.failUpdate("t")};
    // Each round inserts a new key i (0 to 4) and then sets b on all rows, so five rows remain,
    // all with b = 'FAIL', which matches "5|FAIL".
    for (int i = 0; i < clauses.length; i++) {
      String insert = inserts[i].value("a", i).toString();
      assertEquals("INSERT OR " + clauses[i] + " INTO t(a) VALUES(" + i + ")", insert);
      db.execSQL(insert);
      String update = updates[i].set("b", clauses[i]).toString();
      assertEquals("UPDATE OR " + clauses[i] + " t SET b = '" + clauses[i] + "'", update);
      db.execSQL(update);
    }
    assertEquals(List.of("5|FAIL"), rows(Select.select(SqlFunction.countAll(), SqlFunction.max2("b")).from("t")));
  }

  @Test
  public void selectsWithFunctionsAliasesUnionsAndSubqueries() {
    db.execSQL(Insert.into("t").value("a", 1).value("b", "Ab").toString());
    db.execSQL(Insert.into("t").value("a", 2).value("b", "ab").toString());
    // The alias renders as "t AS x" after FROM and as the x prefix of each column.
    Alias alias = new Alias("t", "x");
    assertEquals("SELECT x.a, upper(x.b) FROM t AS x", Select.select(new Column(alias, "a"), SqlFunction.upper2(new Column(alias, "b"))).from(alias).toString());
    assertEquals(List.of("1|AB", "2|AB"), rows(Select.select(new Column(alias, "a"), SqlFunction.upper2(new Column(alias, "b"))).from(alias)));
    assertEquals(List.of("2"), rows(Select.selectCount().from("t")));
    // With a in {1, 2}: min 1, max 2, avg 1.5, sum 3. length(b) comes from one of the rows, and
    // both "Ab" and "ab" have length 2.
    assertEquals(List.of("1|2|1.5|3|2"), rows(Select.select(SqlFunction.min2("a"), SqlFunction.max2("a"), SqlFunction.avg2("a"), SqlFunction.sum2("a"), SqlFunction.length2("b")).from("t").where("a").lessThan(3)));
    assertEquals(List.of("ab"), rows(Select.selectDistinct(SqlFunction.lower2("b")).from("t")));

    // Passing true renders a plain UNION, which removes duplicates, so lower(b) gives "ab" once.
    // The false union below keeps all 2 + 2 rows.
    SqlStatement union = Select.union(true, Select.select(SqlFunction.lower2("b")).from("t"), Select.select(SqlFunction.lower2("b")).from("t"));
    assertEquals("SELECT lower(b) FROM t UNION SELECT lower(b) FROM t", union.toString());
    assertEquals(1, rows(union).size());
    assertEquals(4, rows(Select.union(false, Select.select("b").from("t"), Select.select("b").from("t"))).size());
    // A union of no selects renders as an empty string.
    assertEquals("", Select.union(true).toString());

    // EXISTS over the non-empty table gives 1, Not gives 0 (it renders NOT EXISTS, as the next
    // assertion shows), and (1 + 2) gives 3.
    assertEquals(List.of("1|0|3"), rows(Select.select(new Exists(Select.select().from("t")), new Not(Select.select().from("t")), new Parenthesized(RawExpression.of("1 + 2")))));
    assertEquals("SELECT NOT EXISTS (SELECT * FROM t)", Select.select(new Not(Select.select().from("t"))).toString());
    SqlStatement functions = Select.select(SqlFunction.lastInsertRowId(), SqlFunction.sqliteVersion(), SqlFunction.random2());
    assertEquals("SELECT last_insert_rowid(), sqlite_version(), random()", functions.toString());
    // random() differs on every run, so only the row count is checked.
    assertEquals(1, rows(functions).size());
  }
}
