/*
 * Holds the display lists for source modes, vehicle profiles and service actions. pick() turns a
 * mode and three readings into the source to use.
 */
package ee.elnonor.console;

final class Sources {

    /** Speed source modes, by index. */
    static final String[] modes = {
        "OBD → GPS", "GPS → OBD", "Только GPS", "Только OBD",
        "CAN → GPS", "ABS → GPS"};

    /** Vehicle profiles. */
    static final String[] cars = {
        "Универсальный OBD-II",
        "Toyota · Auris Hybrid 1.8 · 2017",
        "Toyota · Prius IV",
        "Toyota · Corolla Hybrid",
        "Lexus · CT 200h",
        "Другие · стандарт OBD-II"};

    /** Service actions. */
    static final String[] tools = {
        "Летние шины",
        "Зимние шины",
        "Обучить после проверки манометром",
        "Отменить обучение",
        "Резерв IMU · включить",
        "Резерв IMU · выключить",
        "Повторить GPS-калибровку"};

    /** Chooses the active source for a mode (0 = none, 1 = GPS, 2 = OBD, 3 = bus);
     * a negative reading means that input is unavailable. */
    static int pick(int mode, int obd, int gps, int can) {
        // Modes 1 to 5 have their own order: mode 2 uses GPS only, mode 3 OBD only, and modes 4
        // and 5 ignore OBD.
        switch(mode) {
            case 1: return gps >= 0 ? 1 : obd >= 0 ? 2 : 0;
            case 2: return gps >= 0 ? 1 : 0;
            case 3: return obd >= 0 ? 2 : 0;
            case 4: case 5: return can >= 0 ? 3 : gps >= 0 ? 1 : 0;
        }
        // Mode 0 and any unlisted mode prefer OBD, then GPS; pick(0, −1, 40, 0) returns 1.
        return obd >= 0 ? 2 : gps >= 0 ? 1 : 0;
    }
}
