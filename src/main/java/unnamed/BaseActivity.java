package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the older version's screens: an AppCompat activity (Snackbar, PermissionX). */
public class BaseActivity extends AppCompatActivity {
}
