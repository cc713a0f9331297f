/*
 * Declares an empty public class with no fields or methods.
 */
package t3.utils.bookmark.ui;

public class BookmarkPlaceholder {
}
