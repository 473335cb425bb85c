// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    /** Rows the grid shows per page. */
    private static final int PAGE_ROW = 100;

    /** The page the user sees, 1-based. */
    public GridState getEntryState() {
        Object page = state().get("currentPageIndex");
        return new GridState(page == null ? 1 : (Integer) page);
    }

    public int getPageRow() {
        return PAGE_ROW;
    }

    public static class GridState {
        private final int currentPageIndex;

        public GridState(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }
    }
}
