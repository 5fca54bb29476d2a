package app.db.query.sql;

/**
 * Declares an empty package-private interface with no members.
 */
interface Marker {

}
