// Stand-in for TagView's DataTransform (com.github.tommykw:TagView), which no registry here
// serves: gives the text shown for one item.
package com.github.tommykw.tagview;

public interface DataTransform<T> {
    String transfer(T source);
}
