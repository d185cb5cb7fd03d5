package app.main.model;

import java.util.List;

/**
 * One quality button of the video card: its label and the qualities it stands for, highest first.
 */
public class QualityGroup {
    public String label;
    public List<String> qualities;

    public QualityGroup(String label, List<String> qualities) {
        this.label = label;
        this.qualities = qualities;
    }
}
