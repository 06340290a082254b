/*
 * Renders ul, ol and li tags for Html parsing as indented plain text with dashes or numbers. A
 * stack of open lists tracks nesting depth, and each opening li writes a new line whose indent and
 * marker come from the list on top of the stack. The instance from getInstance holds one stack for
 * every call, so only one parse at a time can use it.
 */
package net.jalrono.base.utils;

import android.text.Editable;
import android.text.Html;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler {

    /**
     * Open lists, innermost on top; each entry's level is the stack size when it was pushed.
     */
    private Stack<Tag> stack = new Stack<>();

    private class Tag {

        final int level;
        final String name;

        Tag(int level, String name) {
            this.level = level;
            this.name = name;
        }

    }

    private class TagOl extends Tag {

        /**
         * Number for the next item of this ordered list, starting at 1.
         */
        int index = 1;

        TagOl(int level, String name) {
            super(level, name);
        }

    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (opening) {
            switch(tag) {
                case "ul":
                    // Tags other than ul, ol and li fall through and leave the stack unchanged.
                    stack.add(new Tag(stack.size(), tag));
                    break;
                case "ol":
                    stack.add(new TagOl(stack.size(), tag));
                    break;
                case "li":
                    // a list item outside of any list has nothing to indent against
                    if (stack.isEmpty()) {
                        break;
                    }
                    Tag parentTag = stack.peek();
                    if (parentTag.name.equals("ul")) {
                        output.append("\n");
                        // A char array of level+1 NUL characters, each replaced by two spaces,
                        // gives 2*(level+1) spaces: a top-level list at level 0 gets two spaces,
                        // and a list nested inside it gets four.
                        String indent = new String(new char[parentTag.level + 1]).replace("\0", "  ");
                        output.append(indent);
                        String listWrapper = "- ";
                        output.append(listWrapper);
                    } else if (parentTag.name.equals("ol")) {
                        TagOl parentTagOl = (TagOl) parentTag;
                        output.append("\n");
                        String indent = new String(new char[parentTagOl.level + 1]).replace("\0", "  ");
                        output.append(indent);
                        // Post-increment prints the current number and advances it, so three items
                        // read "1. ", "2. " and "3. ".
                        String listWrapper = String.valueOf(parentTagOl.index++) + ". ";
                        output.append(listWrapper);
                    }
                    break;
                default:
            }
        } else {
            // Only a closing tag that matches the top list pops it, so a closing li, or a tag that
            // does not match, leaves the stack unchanged.
            if (!stack.isEmpty() && stack.peek().name.equals(tag)) {
                stack.pop();
            }
        }
    }

    public static HtmlTagHandler getInstance() {
        return HtmlTagHandler.SingletonHolder.HOLDER_INSTANCE;
    }

    public static class SingletonHolder {
        public static final HtmlTagHandler HOLDER_INSTANCE = new HtmlTagHandler();
    }

}
