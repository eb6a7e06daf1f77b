/*
 * Tests how ColumnMatcher maps source columns onto target columns: matching by name, the order of
 * the result, include and exclude lists, and refusing a target column that must be filled but gets
 * no source.
 */
package oracle.dataingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.junit.jupiter.api.Test;

import oracle.dataingest.metadata.model.Column;
import oracle.dataingest.metadata.model.ColumnMatcher;
import oracle.dataingest.model.MissingTargetColumnMapException;

class ColumnMatcherTest {
    /**
     * The other arguments are fixed, so columns differ only by name, position and nullability.
     */
    static Column column(String name, int position, boolean nullable) {
        return new Column(name, "NUMBER", null, null, 0, 10, null, position, nullable, false, null);
    }

    static List<String> names(SortedMap<Column, Column> map) {
        List<String> names = new ArrayList<>();
        // Each entry becomes "source>target position", in the map's own sorted order.
        map.forEach((source, target) -> names.add(source.getName() + ">" + target.getPosition()));
        return names;
    }

    @Test
    void mapsByNameInSourceOrderWithExcludeWinningOverInclude() throws Exception {
        List<Column> source = List.of(column("\"C\"", 1, true), column("\"A\"", 2, true), column("\"B\"", 3, true));
        List<Column> target = List.of(column("\"A\"", 1, true), column("\"B\"", 2, true), column("\"C\"", 3, true));
        // Source order C, A, B is kept; each name finds the target of the same name, whatever its
        // position.
        assertEquals(List.of("\"C\">3", "\"A\">1", "\"B\">2"),
            names(new ColumnMatcher(source, target, Map.of(), Map.of(), List.of(), List.of()).generateSourceToTargetColumnMap()));
        // The include list names A and B in lower case yet A is kept, so include matches ignoring
        // case; B is excluded although included.
        assertEquals(List.of("\"A\">1"), names(new ColumnMatcher(source, target, Map.of(), Map.of(),
            List.of("\"a\"", "\"b\""), List.of("\"B\"")).generateSourceToTargetColumnMap()));
    }

    @Test
    void anUnmappedNotNullTargetColumnWithoutDefaultIsRefused() throws Exception {
        List<Column> source = List.of(column("\"A\"", 1, true));
        // A nullable target column B left without a source is allowed, and one pair results.
        assertEquals(1, new ColumnMatcher(source, List.of(column("\"A\"", 1, true), column("\"B\"", 2, true)),
            Map.of(), Map.of(), List.of(), List.of()).generateSourceToTargetColumnMap().size());
        // The same B made not null, with no default, makes the match throw.
        MissingTargetColumnMapException e = assertThrows(MissingTargetColumnMapException.class, () -> new ColumnMatcher(source,
            List.of(column("\"A\"", 1, true), column("\"B\"", 2, false)), Map.of(), Map.of(), List.of(), List.of())
            .generateSourceToTargetColumnMap());
        // The exception names the target column that lacked a source.
        assertEquals("\"B\"", e.getColumn().getName());
    }
}
