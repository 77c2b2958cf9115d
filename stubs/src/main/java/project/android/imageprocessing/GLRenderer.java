package project.android.imageprocessing;

public class GLRenderer {
}
