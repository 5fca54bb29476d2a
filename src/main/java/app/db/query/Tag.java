package app.db.query;

/**
 * Declares an empty package-private interface with no members.
 */
interface Tag {

}
