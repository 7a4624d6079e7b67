package com.service.testassetes;

import base.BaseActivity;

/**
 * The screen opened after a tap on a reader.
 */
public class Txn extends BaseActivity {
}
