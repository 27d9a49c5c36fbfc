// Stand-in for Matisse (com.zhihu.matisse), which no registry serves: told when an item is
// checked or unchecked.
package com.zhihu.matisse.listener;

public interface OnCheckedListener {
    void onCheck(boolean isChecked);
}
