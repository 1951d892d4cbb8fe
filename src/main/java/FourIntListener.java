public interface FourIntListener {
   /**
    * Receives a region as x, y, width, height.
    */
   void onRegion(int x, int y, int width, int height);
}
