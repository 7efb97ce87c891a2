package ru.quarorel.carwasheradministration;

public final class Manifest {

    public static final class permission {
        /**
         * The app-specific C2D_MESSAGE permission name, formed as the package name plus
         * ".permission.C2D_MESSAGE", as GCM expects.
         */
        public static final java.lang.String C2D_MESSAGE="ru.quarorel.carwasheradministration.permission.C2D_MESSAGE";
    }
}
