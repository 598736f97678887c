/*
 * Sorts AdLoaders best first: higher ecpm, then higher priority, then higher weight, with null
 * loaders at the end. E.g. ecpm 2.0 against 1.5 puts the 2.0 loader first whatever the priorities;
 * with equal ecpm, priority 3 goes before 1.
 */
package unnamed;

import com.xm.ark.adcore.ad.loader.AdLoader;

import java.util.Comparator;

/**
 * 加载器排序：ecpm、优先级、权重依次从高到低，空值排在最后
 */
public class AdLoaderComparator implements Comparator<AdLoader> {

    @Override
    public int compare(AdLoader a, AdLoader b) {
        if (a == null || b == null) {
            // Two nulls compare equal; a single null compares greater, so it sorts after every
            // loader.
            return a == b ? 0 : (a == null ? 1 : -1);
        }
        // b is passed first at each level so that larger values sort earlier.
        int result = Double.compare(b.getEcpm(), a.getEcpm());
        if (result == 0) {
            result = Integer.compare(b.getPriorityS(), a.getPriorityS());
        }
        if (result == 0) {
            result = Double.compare(b.getWeightL(), a.getWeightL());
        }
        return result;
    }
}
