/*
 * Abstract base that tags every subclass instance with an integer type fixed when it is
 * constructed.
 */
package net.jalrono.base.items;

public abstract class PresentationModel {

    public final int type;

    public PresentationModel(int type) {
        this.type = type;
    }

}
