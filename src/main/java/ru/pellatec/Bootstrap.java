package ru.pellatec;

/**
 * The start strategy behind the splash screen. start and stop bracket the splash's visible life;
 * loadBase is called when there is no usable last town.
 */
public abstract class Bootstrap {

    public abstract void start();

    public abstract void stop();

    public abstract void loadBase();
}
