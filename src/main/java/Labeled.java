/**
 *  Implemented by objects that have an associated label.
 */
public abstract interface Labeled {

    //**********************************************************
    // methods
    //**********************************************************

    /**
     *  Returns the current label for this object.
     *
     *  @return     the current label for this object
     */
    public String getLabel();

}
