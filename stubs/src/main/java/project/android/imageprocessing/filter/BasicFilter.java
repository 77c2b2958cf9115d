package project.android.imageprocessing.filter;

public class BasicFilter {
}
