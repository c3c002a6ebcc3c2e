package app.categories;

/**
 * Lets CategoryFilter match any model by its label string.
 */
public interface Labelled {

    // Returns the label for the model.
    String getLabel();
}
