package picker.holder;

/*
Represents an object that holds the value.
*/
public abstract class ValueHolder<T> {
  public T value;

  /**
   * Stores the given value as passed; value stays public and reassignable.
   */
  public ValueHolder(T value){
    this.value = value;
  }
}
