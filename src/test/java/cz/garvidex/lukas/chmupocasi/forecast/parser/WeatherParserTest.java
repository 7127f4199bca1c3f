/*
 * Checks how WeatherParser turns Czech forecast text into Weather measures. Each expected value is
 * written as the product or mean of the weights of single phrases. Read together, these values
 * show how area, time, range, "nebo" and "při" words and clearing words combine. Tests compare
 * within 1e-9, because the expected values are sums and products of decimals.
 */
package cz.garvidex.lukas.chmupocasi.forecast.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.garvidex.lukas.chmupocasi.forecastmodel.Weather;

public class WeatherParserTest {
    private static final double DELTA = 1e-9;

    @Test
    public void dayTextGivesMeansOfItsMeasures() {
        Weather weather = WeatherParser.parse(
                "Oblačno až zataženo, místy bouřky. Ojediněle sněhové přeháňky. Nejvyšší teploty 2 až 6 °C.");

        // "Oblačno až zataženo" gives the mean of its two ends, 0.6875 and 1.
        assertEquals((0.6875 + 1) / 2, weather.getCloudCover(), DELTA);
        assertEquals(0.40, weather.getStorm(), DELTA);
        // "Ojediněle" scales snow showers by 0.175 (0.75 alone, as below). They count as snow, not
        // as showers.
        assertEquals(0.175 * 0.75, weather.getSnow(), DELTA);
        assertEquals(0, weather.getShowers(), DELTA);
        assertEquals(0, weather.getRain(), DELTA);
    }

    @Test
    public void areaAndTimeWordsScaleTheNextPhraseUntilTheSentenceEnds() {
        assertEquals(0.75 * 0.40 * 0.6875, WeatherParser.parse("Ráno místy oblačno.").getCloudCover(), DELTA);
        // Two area words in a row average their weights, 0.40 and 0.175, and "Ráno" halves that to
        // 0.2875.
        assertEquals(0.5 * (0.40 + 0.175), WeatherParser.parse("Místy ojediněle déšť.").getRain(), DELTA);
        assertEquals(0.85, WeatherParser.parse("Na celém území déšť.").getRain(), DELTA);
        assertEquals(0.60, WeatherParser.parse("Na většině území sněžení.").getSnow(), DELTA);
        assertEquals(0.75, WeatherParser.parse("Sněhovými přeháňkami.").getSnow(), DELTA);
        // Time of day stays for later phrases of the sentence; the area word only for the next one.
        Weather evening = WeatherParser.parse("Večer místy déšť, přeháňky. Bouřky.");
        // "Večer" halves both rain and showers, but "místy" scales only the rain. "Bouřky" starts
        // a new sentence and counts in full.
        assertEquals(0.5 * 0.40, evening.getRain(), DELTA);
        assertEquals(0.5, evening.getShowers(), DELTA);
        assertEquals(1, evening.getStorm(), DELTA);
    }

    @Test
    public void orAndToRepeatTheAreaOfTheLastPhrase() {
        Weather weather = WeatherParser.parse("Místy déšť nebo sníh, večer smíšené srážky.");
        // "nebo" gives snow the same "místy" as rain. Each measure is then the mean of two
        // phrases: 0.40 and 0.5 × 0.5 from the evening mixed precipitation.
        assertEquals((0.40 + 0.5 * 0.5) / 2, weather.getRain(), DELTA);
        assertEquals((0.40 + 0.5 * 0.5) / 2, weather.getSnow(), DELTA);
        assertEquals(0.4375 / 2, WeatherParser.parse("Jasno až polojasno.").getCloudCover(), DELTA);
    }

    @Test
    public void phraseAfterPriIsSkipped() {
        Weather weather = WeatherParser.parse("Oblačno, při přeháňkách místy déšť.");
        assertEquals(0, weather.getShowers(), DELTA);
        assertEquals(0.40, weather.getRain(), DELTA);
        assertEquals(0.6875, weather.getCloudCover(), DELTA);
        // A phrase after "při" adds nothing, even at the start of a sentence.
        assertEquals(0, WeatherParser.parse("Při bouřkách.").getStorm(), DELTA);
    }

    @Test
    public void clearingAndEasingLowerWhatWasCounted() {
        assertEquals(0.5671875, WeatherParser.parse("Oblačno, potom oblačno, ubývání oblačnosti.").getCloudCover(), DELTA);
        // Clearing in the evening takes 0.5 × 0.35 off the full cover.
        assertEquals(1 - 0.5 * 0.35, WeatherParser.parse("Zataženo, večer protrhávání oblačnosti.").getCloudCover(), DELTA);
        Weather easing = WeatherParser.parse("Místy déšť a přeháňky, odpoledne slábnutí srážek.");
        // Easing in the afternoon removes 0.85 × 0.30 of what was counted for each kind of
        // precipitation.
        assertEquals(0.40 - 0.85 * 0.30 * 0.40, easing.getRain(), DELTA);
        assertEquals(1 - 0.85 * 0.30, easing.getShowers(), DELTA);
        // Easing with nothing counted leaves rain at 0, not below it.
        assertEquals(0, WeatherParser.parse("Ubývání oblačnosti a ustávání srážek.").getRain(), DELTA);
    }
}
