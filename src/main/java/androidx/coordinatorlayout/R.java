package androidx.coordinatorlayout;

public final class R {
   private R() {
   }

   public static final class attr {
      public static int keylines = 2130968962;
      public static int layout_anchor = 2130968973;
      public static int layout_anchorGravity = 2130968974;
      public static int layout_behavior = 2130968975;
      public static int layout_dodgeInsetEdges = 2130969019;
      public static int layout_insetEdge = 2130969028;
      public static int layout_keyline = 2130969029;
      public static int coordinatorLayoutStyle = 2130968791;
      public static int statusBarBackground = 2130969179;

      private attr() {
      }
   }

   public static final class id {
      public static int bottom = 2131296334;
      public static int end = 2131296379;
      public static int left = 2131296420;
      public static int none = 2131296462;
      public static int right = 2131296483;
      public static int start = 2131296530;
      public static int top = 2131296567;

      private id() {
      }
   }

   public static final class style {
      public static int Widget_Support_CoordinatorLayout = 2131886768;

      private style() {
      }
   }

   public static final class styleable {
      public static int[] CoordinatorLayout = new int[]{2130968962, 2130969179};
      public static int CoordinatorLayout_keylines = 0;
      public static int CoordinatorLayout_statusBarBackground = 1;
      public static int[] CoordinatorLayout_Layout = new int[]{16842931, 2130968973, 2130968974, 2130968975, 2130969019, 2130969028, 2130969029};
      public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
      public static int CoordinatorLayout_Layout_layout_anchor = 1;
      public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
      public static int CoordinatorLayout_Layout_layout_behavior = 3;
      public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
      public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
      public static int CoordinatorLayout_Layout_layout_keyline = 6;

      private styleable() {
      }
   }
}
