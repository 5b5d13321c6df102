/*
 * Pairs a managed component with an int index. The constructor and getIndex are package-private,
 * so only code in the core package can create refs or read the index.
 */
package cl.mivavel.app.core;

public final class ManagedRef {

  // INSTANCE FIELDS: --------------------------------------------------------
  // INSTANCE FIELDS: --------------------------------------------------------

    private final ManagedComponent managed;
    private final int index;

  // CONSTRUCTORS: -----------------------------------------------------------
  // CONSTRUCTORS: -----------------------------------------------------------

    ManagedRef(ManagedComponent managed, int index) {
      // A null component is rejected at once, so getManaged never returns null.
      if (managed == null) {
        throw new NullPointerException("managed is null");
      }
      this.managed = managed;
      this.index = index;
    }

  // METHODS: ----------------------------------------------------------------
  // METHODS: ----------------------------------------------------------------

    public final ManagedComponent getManaged() {
      return this.managed;
    }

    final int getIndex() {
      return this.index;
    }

} // CLASS
