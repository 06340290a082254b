package net.jalrono;

import java.util.ArrayList;
import java.util.List;

import net.jalrono.auth.AuthManager;
import net.jalrono.connection.ConnectionManager;

/**
 * Управляет переменными для тестирования так, чтобы они были доступны в разных частях кода,
 * но в основном коде не появлялись ссылки на тестовые классы/методы.
 */
public final class Testing {

    /**
     * Тег для логгирования.
     */
    @SuppressWarnings("unused")
    private static final String TAG = "Testing";


    /**
     * Класс статический, дополнительно защищаем конструктор.
     */
    private Testing() {
    }

    /**
     * Список управляемых менеджеров.
     */
    private static List<Object> managers = new ArrayList<>();

    /**
     * Возвращает объект искомого класса, если он есть в списке управляемых менеджеров.
     */
    public static Object find(Class instanceOfClass) {
        // Returns the first registered object that is an instance of the class, subclasses
        // included, in insertion order. Returns null when none matches.
        for (Object manager : managers) {
            if (instanceOfClass.isInstance(manager)) {
                return manager;
            }
        }
        return null;
    }

    /** Возвращает менеджер аутентификации, если он есть в списке управляемых менеджеров. */
    public static AuthManager getAuthManager() {
        // The cast cannot fail because find only returns instances of AuthManager.
        return (AuthManager) find(AuthManager.class);
    }

    /** Возвращает менеджер подключения, если он есть в списке управляемых объектов. */
    public static ConnectionManager getConnectionManager() {
        return (ConnectionManager) find(ConnectionManager.class);
    }
}
