// Stand-in da plataforma IntelliJ: componente cujo estado o host grava e relê.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);
}
