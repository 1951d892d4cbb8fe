public interface FourIntListener {
   /**
    * Receives a menu event from CalendarModel: the event flags (1 item chosen, 8 menu rebuilt,
    * 0x20 selection moved, 0x40 captions), the menu id, the item id and an extra value.
    */
   void onEvent(int flags, int menuId, int itemId, int extra);
}
