/*
 * Walks the category tree in the category table through the content resolver. It follows parent_id
 * links with one query per node and recurses depth first. listStructured records each node's depth
 * as inc. updateStructure numbers the resulting pre-order list into pos, so sorting by pos lists
 * each parent directly before its subtree.
 */
package ncom.analytics.helper;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import ncom.analytics.component.StatsMiner;
import ncom.analytics.model.Category;
import ncom.analytics.util.C;

public class CategoryHelper {

    /**
     * Returns every descendant id of parent_id, plus parent_id itself first when includeParent is
     * true. A cycle in parent_id links would recurse without end.
     */
    public static ArrayList<Integer> listSubs(int parent_id, boolean includeParent) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (includeParent) result.add(parent_id);

        Context context = StatsMiner.getAppContext();
        Cursor cur = context.getContentResolver().query(Category.getContentUri(), null, "parent_id = "+ parent_id,null, null);
        // An empty cursor ends the recursion at a leaf, so a leaf call returns an empty list, or
        // only its own id when includeParent is true.
        if (cur.moveToFirst()) {
            do {
                int childId = cur.getInt(cur.getColumnIndex("_id"));

                // добавляем сюда
                result.add(childId);

                // добавляем рекурсивно
                result.addAll(CategoryHelper.listSubs(childId, false));
            } while (cur.moveToNext());
        }
        cur.close();

        return result;
    }

    public static ArrayList<Category> listStructured(Context context, int parent_id, int inc){
        ArrayList<Category> result = new ArrayList<Category>();
        Cursor cur = context.getContentResolver().query(Category.getContentUri(), null, "parent_id = "+ parent_id,null, null);

        if (cur.moveToFirst()) {
            do {
                Category c = new Category(cur);
                c.setInc(inc);
                c.save();
                result.add(c);
                // Children follow their parent at depth inc + 1, which gives pre-order: if root 0
                // holds A and A holds B, the list is A (inc 0), then B (inc 1).
                result.addAll(CategoryHelper.listStructured(context, c.getId(), inc + 1));
            } while (cur.moveToNext());
        }
        cur.close();
        return result;
    }

    public static void updateStructure(Context context){
        // recursive
        // parent Id is 0
        ArrayList<Category> result = listStructured(context, 0, 0);
        for (int i=0; i < result.size(); i++) {
            Category cat = result.get(i);
            cat.setPos(i);
            boolean updated = cat.save();
            if (updated) {
                // The char array of length inc holds NUL characters, and each one becomes a dash,
                // so inc 2 prints "--" before the title.
                C.log("[x] " + cat.getPos() + " " + new String(new char[cat.getInc()]).replace("\0", "-") + cat.getTitle() + " (" + cat.getInc() + ")");
            } else {
                C.log("[ ] " + cat.getPos() + " " + new String(new char[cat.getInc()]).replace("\0", "-") + cat.getTitle() + " (" + cat.getInc() + ")");
            }
        }
    }
}
