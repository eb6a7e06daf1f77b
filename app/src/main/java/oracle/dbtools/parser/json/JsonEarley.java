package oracle.dbtools.parser.json;

/** Anchor of the parser's grammar resources on the class path */
public class JsonEarley {
}
