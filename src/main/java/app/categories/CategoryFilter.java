/*
 * Filters models by a chosen category. select stores the chosen name together with the children of
 * the category found by that name in a tree. matches then accepts a model whose label equals the
 * chosen name or the name of any descendant of that category.
 */
package app.categories;

import java.util.List;

import util.FilterBase;

public class CategoryFilter<T extends Labelled> extends FilterBase<T> {

    // The requested category id.
    private String selectedId;

    // The children of the selected category.
    private List<Category> children;

    // Returns the category for the id.
    private static Category findById(List<Category> categories, String id) {
        // Compares against getName, searching depth-first through all descendants.
        for (Category category : categories) {
            if (category.getName().equals(id)) {
                return category;
            }

            Category match = findById(category.getChildren(), id);
            if (match != null) {
                return match;
            }
        }

        return null;
    }

    @Override
    public boolean matches(T model) {

        // Example: after select("fruit", root), where fruit has the child apple, the labels fruit
        // and apple pass and car fails. A null selection passes every model.
        if ((selectedId == null) || selectedId.equals(model.getLabel())) {
            return true;
        }
        else if (children == null) {
            return false;
        }
        else {
            return findById(children, model.getLabel()) != null;
        }
    }

    public void select(final String id, final List<Category> root) {

        setSelectedId(id);

        Category selectedCategory = findById(root, id);
        if (selectedCategory == null) {
            // If the name is not found, only labels equal to the selected name still match.
            children = null;
        }
        else {
            children = selectedCategory.getChildren();
        }
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }
}
