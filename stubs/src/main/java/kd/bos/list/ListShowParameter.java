// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Shows the rows of an entity (its form id) for the user to pick, under the list filter. */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
